/*
 * Exposes the event rollback service as a top-level property, looked up by bean name on every
 * read.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.springframework.configuration.runtime.ServiceLocator

val eventRollbackService: EventRollbackService get() {
    return ServiceLocator.getBean("eventRollbackService") as EventRollbackService
}
