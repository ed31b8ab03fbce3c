/*
 * Looks up the timeTrackingProvider bean from ServiceLocator afresh on each read of the property.
 */
@file:JvmName("TimeTrackingKt")

package jetbrains.charisma.timeTracking

import jetbrains.springframework.configuration.runtime.ServiceLocator

val timeTrackingProvider: TimeTrackingProvider
    get() = ServiceLocator.getBean("timeTrackingProvider") as TimeTrackingProvider
