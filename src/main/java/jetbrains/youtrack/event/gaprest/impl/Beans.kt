/*
 * Top-level accessors that look beans up by name on every read and cast them, so a bean of another
 * type fails with ClassCastException.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.category.EventCategorizer

val issueActivitiesProvider: IssueActivitiesProviderImpl
    get() = ServiceLocator.getBean("issueActivitiesProvider") as IssueActivitiesProviderImpl

val categorizer: EventCategorizer
    get() = ServiceLocator.getBean("eventCategorizer") as EventCategorizer
