/*
 * Top-level properties that look up the event consumer, producer and issue listener beans by name
 * on every access and cast them to their types.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.EventIssueListener
import jetbrains.springframework.configuration.runtime.ServiceLocator

val eventConsumer: EventConsumerImpl get() = ServiceLocator.getBean("eventConsumer") as EventConsumerImpl

val eventProducer: EventProducerImpl get() = ServiceLocator.getBean("eventProducer") as EventProducerImpl

val eventIssueListener: EventIssueListener get() = ServiceLocator.getBean("eventIssueListener") as EventIssueListener
