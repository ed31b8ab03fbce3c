/*
 * Rewrites the stored value of each date custom field so it falls at noon UTC, while keeping the
 * calendar day it showed in a chosen time zone. apply picks the date-type prototypes, pages
 * through issues that have a value for each one, and rewrites values that are not already at noon
 * UTC. For each such value, findLastEventOrNull looks up the last change event, and that event's
 * author's profile supplies the time zone. A failing issue is logged and skipped. markApplied runs
 * only once every prototype has been processed.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.date.DateFieldType
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventSequenceType
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import mu.KLogging
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Moves the values of date custom fields to the middle of the day in UTC,
 * using the time zone of the author of the last change (or the application time zone).
 */
class RefactoringFixDateFieldTimestamps : XdRefactoring() {

    companion object : KLogging() {
        /**
         * When this configuration parameter equals exactly "true", shouldApply forces the
         * refactoring to run.
         */
        const val OPTION_KEY = "jetbrains.youtrack.event.refactoring.fixDateFieldTimestamp"
    }

    override fun apply(meta: XdApplicationMetaData) {

        // Prototypes are matched by equality with this bean's instance.
        val dateFieldType = ServiceLocator.getBean("dateFieldType") as DateFieldType

        val applicationTimeZone = xdApplicationMetaData.timezone

        XdCustomFieldPrototype.all().asSequence().filter {
            it.type == dateFieldType
        }.forEach { prototype ->

            val prototypeId = prototype.id

            // Counts only values that actually changed, and starts again at zero for each
            // prototype.
            var fixedValues = 0
            // The prototype id serves as the issue property name, so only issues holding a value
            // are visited, 100 per batch.
            processInBatches(
                    XdIssue.all().query(PropertyNotNull(prototypeId)),
                    "Aligning [${prototype.name}] field timestamps: %d issues checked",
                    100
            ) { issue ->
                try {
                    // A value that is not a Long throws here and is skipped by the catch below.
                    val oldTimestamp = prototype.getValue(issue) as Long
                    // Values already at noon UTC need no event lookup.
                    if (!DateMath.isDateMiddleInUTC(oldTimestamp)) {
                        val event = findLastEventOrNull(issue, prototypeId)
                        // The application zone is used when there is no event, no author, or no
                        // zone in the author's profile.
                        val timeZone = event?.author?.let {
                            val generalUserProfile = userProfileService.getGeneralUserProfile(it.entity)
                            generalUserProfile.timeZone ?: applicationTimeZone
                        } ?: applicationTimeZone

                        val oldDateTime = DateTime(oldTimestamp, timeZone)

                        // Example: 02:00 on day D in UTC+3 becomes 12:00 on D in UTC+3, then 12:00
                        // on D in UTC, so the day seen in that zone is kept.
                        val newDateTime = oldDateTime.withTime(12, 0, 0, 0).withZoneRetainFields(DateTimeZone.UTC)
                        val newTimestamp = newDateTime.millis

                        if (newTimestamp != oldTimestamp) {
                            prototype.setValue(issue, newTimestamp)
                            ++fixedValues
                        }
                    }
                } catch (e: Throwable) {
                    logger.error(e) {
                        "Skip fix of [${prototype.name}] field in issue ${issue.idReadable}"
                    }
                }
            }
            logger.info { "Aligning [${prototype.name}] field timestamps: $fixedValues issues updated" }
        }

        markApplied()
    }

    /**
     * Finds events that target this issue and have memberName equal to the prototype id; the event
     * sequence type decides which event kinds are searched.
     */
    internal fun findLastEventOrNull(issue: XdIssue, prototypeId: String): XdAbstractEvent? {
        val targetLinkName = AbstractPersistentEventImpl.getTargetAssociationName(XdIssue.entityType)
        val node = And(LinkEqual(targetLinkName, issue.entity), PropertyEqual("memberName", prototypeId))

        return when (EventMethods.getEventSequenceType(issue.entity)?.toXd<XdEventSequenceType>()) {
            // Only imported history exists, so the caller falls back to the application zone.
            XdEventSequenceType.ONLY_IMPORTED -> {
                null
            }
            // With no sequence type set, only real events are searched.
            null -> {
                QueryOperations.getLast(XdRealEvent.query(node).entityIterable)?.toXd<XdAbstractEvent>()
            }
            else -> {
                val reEvent = QueryOperations.getLast(XdRealEvent.query(node).entityIterable)?.toXd<XdAbstractEvent>()
                val imEvent = QueryOperations.getLast(XdImportedEvent.query(node).entityIterable)?.toXd<XdAbstractEvent>()
                // A missing event counts as timestamp 0, so the result is null if there is no real
                // event or if an imported event is newer.
                if ((reEvent?.timestamp ?: 0L) >= (imEvent?.timestamp ?: 0L)) reEvent else null
            }
        }
    }

    override fun shouldApply(meta: XdApplicationMetaData): Boolean {
        // The refactoring runs if the base check passes or the option forces it.
        return super.shouldApply(meta) || "true" == ConfigurationParameter.getParameter(OPTION_KEY)
    }
}
