package jetbrains.youtrack.event.rollback

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolves the rollback service by bean name on every call.
 */
fun getEventRollbackService(): EventRollbackService {
    return ServiceLocator.getBean("eventRollbackService") as EventRollbackService
}
