/*
 * Helpers that turn a single string or numeric old/new value pair into a ChangeField and append it
 * to a field list. A null or empty input becomes a null sequence, not a one-element one.
 */
package jetbrains.youtrack.event.rest;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class ChangeUtil {


  public static Iterable<String> asSeq(String value) {
    // Both null and "" give null, so a cleared text value is not passed on as an empty string;
    // "abc" gives a one-element sequence.
    return ChangeUtil.isNotEmpty(value) ? Sequence.<String>singleton(value) : null;
  }

  public static Iterable<String> asSeq(Number value) {
    // Numbers are rendered with String.valueOf, so 42 becomes "42"; null gives null.
    return (value != null ? Sequence.<String>singleton(String.valueOf(value)) : null);
  }

  public static void add(List<CompatibleField> fields, String name, String oldValue, String newValue) {
    ListSequence.fromList(fields).addElement(new ChangeField(name, ChangeUtil.asSeq(oldValue), ChangeUtil.asSeq(newValue)));
  }

  public static void add(List<CompatibleField> fields, String name, Number oldValue, Number newValue) {
    ListSequence.fromList(fields).addElement(new ChangeField(name, ChangeUtil.asSeq(oldValue), ChangeUtil.asSeq(newValue)));
  }

  public static boolean isNotEmpty(String value) {
    return (value != null) && (value.length() > 0);
  }
}
