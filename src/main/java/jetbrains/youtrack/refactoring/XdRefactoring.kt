package jetbrains.youtrack.refactoring

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.toXd

/**
 * A one-shot data migration on the typed layer, run at start by
 * jetbrains.charisma.refactoring.RefactoringRunner: [apply] runs when [shouldApply] holds, inside a
 * transaction unless [requireTnx] is false.
 */
abstract class XdRefactoring {
    /** The key under which the refactoring is recorded as applied. */
    open val name: String get() = javaClass.name

    /** Whether the runner opens a transaction around [apply]; false means apply opens its own. */
    open fun requireTnx(): Boolean = true

    /** By default: not yet recorded as applied. */
    open fun shouldApply(meta: XdApplicationMetaData): Boolean =
        !meta.isRefactoringApplied(name)

    /** The base migration does nothing but record itself as applied. */
    open fun apply(meta: XdApplicationMetaData) {
        // Overrides doing real work must call markApplied too, or shouldApply stays true and the
        // migration runs again at the next start.
        markApplied()
    }

    /** Records the refactoring as applied on the application meta data; needs a transaction. */
    fun markApplied() {
        // Reads the meta data afresh rather than using apply's argument. The key is name, so
        // renaming a class makes its migration run again.
        ApplicationMetaDataImpl.get().toXd<XdApplicationMetaData>().saveAsAppliedRefactoring(name)
    }
}

/** Hands each item to [action], in pieces of [batchSize] committed one by one, logging [message] (%d = count). */
fun <T> processInBatches(items: Iterable<T>, message: String, batchSize: Int, action: (T) -> Unit) {
    // The runner takes message, items, action and batchSize in that order, and the lambda is
    // adapted to its function type.
    jetbrains.charisma.refactoring.RefactoringUtil.processInBatches(message, items, _FunctionTypes._void_P1_E0<T> { action(it) }, batchSize)
}
