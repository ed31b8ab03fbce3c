package jetbrains.charisma.refactoring

import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.txn._Txn
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.event.refactoring.*
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.context.ApplicationContext

/**
 * Runs the one-shot migrations at start: each [Refactoring] and [XdRefactoring] whose shouldApply
 * holds is applied, inside a transaction unless its requireTnx is false. The base shouldApply means
 * "not yet recorded as applied" (a refactoring records itself through saveAsAppliedRefactoring /
 * markApplied), so each runs once; some override it with a setting.
 *
 * Call `RefactoringRunner().run(context)` once at start, after the store and the persistent classes
 * are set up (the application meta data is created if missing) and before the app lifecycle
 * listeners start. The migrations are [MIGRATIONS] (used as beans when the context has one of the
 * class, otherwise created through the context's bean factory) followed by any other Refactoring /
 * XdRefactoring beans. The reusable repairs (ReusableEventRefactoring) are not run here:
 * EventRecoveryInit runs them when their setting is on.
 * While the migrations run, the rule engine and the event listener ignore this thread, so the
 * migrations' own changes fire no rules and create no events.
 */
class RefactoringRunner {

    fun run(context: ApplicationContext) {
        val refactorings = refactorings(context)
        // Either bean may be absent, and then that side is not silenced.
        val ruleEngine = context.beanOrNull("ruleEngine") as RuleEngine?
        val eventIssueListener = context.beanOrNull("eventIssueListener") as EventIssueListener?
        ruleEngine?.addIgnoreThread()
        eventIssueListener?.addIgnoreThread()
        // The finally undoes the ignores in reverse order even if something throws, so later work
        // on this thread fires rules and events again.
        try {
            refactorings.forEach { applyIfNeeded(it) }
        } finally {
            eventIssueListener?.removeIgnoreThread()
            ruleEngine?.removeIgnoreThread()
        }
    }

    private fun refactorings(context: ApplicationContext): List<Any> {
        // A LinkedHashSet keeps MIGRATIONS first, in their listed order, and drops a bean that the
        // type lookups below find again.
        val result = LinkedHashSet<Any>()
        MIGRATIONS.forEach { type ->
            val bean = context.getBeanProvider(type).ifAvailable
            // A migration with no bean still runs. The bean factory builds it, so its dependencies
            // are injected.
            result.add(bean ?: context.autowireCapableBeanFactory.createBean(type))
        }
        // Repairs are left out even where they are Refactoring beans.
        result.addAll(context.getBeansOfType(Refactoring::class.java).values.filter { it !is ReusableEventRefactoring })
        result.addAll(context.getBeansOfType(XdRefactoring::class.java).values)
        return result.toList()
    }

    private fun applyIfNeeded(refactoring: Any) {
        val name = when (refactoring) {
            is Refactoring -> refactoring.name
            else -> (refactoring as XdRefactoring).name
        }
        // Failures are caught per migration, so the remaining ones still run.
        try {
            var found: Entity? = null
            var should = false
            // shouldApply runs in a transaction of its own. The meta data entity is kept for
            // apply.
            _Txn.run {
                val m = ApplicationMetaDataImpl.get()
                found = m
                should = when (refactoring) {
                    is Refactoring -> refactoring.shouldApply(m)
                    else -> (refactoring as XdRefactoring).shouldApply(m.toXd<XdApplicationMetaData>())
                }
            }
            val meta = found!!
            if (!should) return
            logger.info { "Applying refactoring $name" }
            val started = System.currentTimeMillis()
            val work = {
                when (refactoring) {
                    is Refactoring -> refactoring.apply(meta)
                    else -> (refactoring as XdRefactoring).apply(meta.toXd<XdApplicationMetaData>())
                }
            }
            val requireTnx = when (refactoring) {
                is Refactoring -> refactoring.requireTnx()
                else -> (refactoring as XdRefactoring).requireTnx()
            }
            // The deciding transaction has already ended, so apply gets a fresh transaction, or
            // none when requireTnx is false.
            if (requireTnx) _Txn.run { work() } else work()
            logger.info { "Refactoring $name applied in ${System.currentTimeMillis() - started} ms" }
        } catch (e: Exception) {
            // The transaction is discarded; the refactoring is not recorded and is tried at the next start.
            logger.error(e) { "Refactoring $name failed" }
        }
    }

    /**
     * containsBean is checked first, so a missing bean gives null instead of an exception from
     * getBean.
     */
    private fun ApplicationContext.beanOrNull(name: String): Any? = if (containsBean(name)) getBean(name) else null

    companion object : KLogging() {
        /** The one-shot migrations of jetbrains.youtrack.event.refactoring, in the order they run. */
        @JvmField
        val MIGRATIONS: List<Class<*>> = listOf(
            RefactoringSplitModifyEventType::class.java,
            Refactoring_JT_23421::class.java,
            RefactoringRestoreMergedUserCommentEvents_JT_23991::class.java,
            RefactoringRemoveEmptyTagPropertyEvents_JT_28701::class.java,
            RefactoringRemoveEventsForRemovedCustomFields::class.java,
            RefactoringLayeredToSequential::class.java,
            RefactoringRestoreIssueFieldUpdated::class.java,
            CleanupHistoryUpdatedByLinkRefactoring::class.java,
            RefactoringMakeCommentAttachmentsBidir::class.java,
            RefactoringLinkAttachmentsWithComments::class.java,
            RefactoringFixDateFieldTimestamps::class.java,
            RefactoringFixImportedOnlyEventSequenceType::class.java,
            RestoreIssueReporterFromEventRefactoring::class.java,
            RefactoringRestoreAssigneeForIdeaProject::class.java
        )
    }
}
