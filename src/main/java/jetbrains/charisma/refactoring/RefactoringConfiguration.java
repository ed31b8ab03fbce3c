/*
 * Declares one Spring bean per history repair, each given its setting key and ordinal by option,
 * and an EventRecoveryInit bean that receives them all. Spring injects every
 * ReusableEventRefactoring bean in the context as the list, so a repair declared here reaches
 * EventRecoveryInit with no further wiring. The ordinals are spaced by 100, which leaves room to
 * insert a new repair between two existing ones.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

import jetbrains.youtrack.event.refactoring.EventRecoveryInit;
import jetbrains.youtrack.event.refactoring.ReusableEventRefactoring;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringHardRestoreHistoryConsistency;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringRecreateMissingAddEventsAndRestoreOrder;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringRemoveAddEventDuplicates;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringRemoveAddEventDuplicatesAndRestoreOrder;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringRemoveEmptyTargetEvents;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringRemoveImportedAddEvents;
import jetbrains.youtrack.event.refactoring.ReusableRefactoringSoftRestoreHistoryConsistency;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The start-time history repairs. Each repair runs at start (through EventRecoveryInit, an app
 * lifecycle listener) only when its setting is "true", e.g. -Djetbrains.youtrack.event.refactoring.removeAddEventDuplicates=true.
 * Repairs run in ordinal order: these first, then the custom field ones (ordinals 10000..10004).
 */
@Configuration
public class RefactoringConfiguration {
  /**
   * Prefixed to each short key, so "removeEmptyTargetEvents" becomes the setting
   * "jetbrains.youtrack.event.refactoring.removeEmptyTargetEvents".
   */
  private static final String KEY_PREFIX = "jetbrains.youtrack.event.refactoring.";

  /**
   * Handed every ReusableEventRefactoring bean, the ones below and the component ones.
   */
  @Bean
  public EventRecoveryInit eventRecoveryInit(List<ReusableEventRefactoring> refactorings) {
    EventRecoveryInit init = new EventRecoveryInit();
    init.setRefactorings(refactorings);
    return init;
  }

  @Bean
  public ReusableRefactoringRemoveEmptyTargetEvents reusableRefactoringRemoveEmptyTargetEvents() {
    // Ordinal 100 is the lowest in this file, so this repair runs first among these.
    return option(new ReusableRefactoringRemoveEmptyTargetEvents(), "removeEmptyTargetEvents", 100);
  }

  @Bean
  public ReusableRefactoringRemoveImportedAddEvents reusableRefactoringRemoveImportedAddEvents() {
    return option(new ReusableRefactoringRemoveImportedAddEvents(), "removeImportedAddEvents", 200);
  }

  @Bean
  public ReusableRefactoringRemoveAddEventDuplicates reusableRefactoringRemoveAddEventDuplicates() {
    return option(new ReusableRefactoringRemoveAddEventDuplicates(), "removeAddEventDuplicates", 300);
  }

  @Bean
  public ReusableRefactoringRemoveAddEventDuplicatesAndRestoreOrder reusableRefactoringRemoveAddEventDuplicatesAndRestoreOrder() {
    // Keyed apart from removeAddEventDuplicates at 300, so either of the two can be switched on
    // without the other.
    return option(new ReusableRefactoringRemoveAddEventDuplicatesAndRestoreOrder(), "removeAddEventDuplicatesAndRestoreOrder", 400);
  }

  @Bean
  public ReusableRefactoringRecreateMissingAddEventsAndRestoreOrder reusableRefactoringRecreateMissingAddEventsAndRestoreOrder() {
    return option(new ReusableRefactoringRecreateMissingAddEventsAndRestoreOrder(), "recreateMissingAddEventsAndRestoreOrder", 500);
  }

  @Bean
  public ReusableRefactoringSoftRestoreHistoryConsistency reusableRefactoringSoftRestoreHistoryConsistency() {
    return option(new ReusableRefactoringSoftRestoreHistoryConsistency(), "softRestoreHistoryConsistency", 600);
  }

  @Bean
  public ReusableRefactoringHardRestoreHistoryConsistency reusableRefactoringHardRestoreHistoryConsistency() {
    // Ordinal 700 is the highest here; the custom field repairs at 10000 and up still run after
    // it.
    return option(new ReusableRefactoringHardRestoreHistoryConsistency(), "hardRestoreHistoryConsistency", 700);
  }

  /**
   * Sets both values on the given instance and returns that same instance, so each bean method
   * builds, configures and returns in one expression; the type parameter keeps the concrete class
   * as the bean's declared type.
   */
  private static <T extends ReusableEventRefactoring> T option(T refactoring, String key, int ordinal) {
    refactoring.setOptionKey(KEY_PREFIX + key);
    refactoring.setOrdinal(ordinal);
    return refactoring;
  }
}
