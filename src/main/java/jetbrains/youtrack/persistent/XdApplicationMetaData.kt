package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import org.joda.time.DateTimeZone

/** The application's settings (see ApplicationMetaDataImpl). */
class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ApplicationMetaDataImpl, XdApplicationMetaData>()

    /** Property "timezone", a zone id. */
    val timezone: DateTimeZone get() = DateTimeZone.forID(entity.getProperty("timezone") as String? ?: "UTC")

    /**
     * The registered class must be an ApplicationMetaDataImpl, or the cast throws
     * ClassCastException.
     */
    fun saveAsAppliedRefactoring(name: String) = (mpsType as ApplicationMetaDataImpl).saveAsAppliedRefactoring(name, entity)

    /**
     * Matches names recorded by saveAsAppliedRefactoring; XdRefactoring passes its class name by
     * default.
     */
    fun isRefactoringApplied(name: String): Boolean = (mpsType as ApplicationMetaDataImpl).isRefactoringApplied(name, entity)
}
