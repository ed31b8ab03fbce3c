/*
 * Looks up the shared IssueListenerContainer bean from the Spring service locator by name.
 */
package jetbrains.youtrack.event.issue.liveupdate

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getIssueListenerContainer(): IssueListenerContainer =
        ServiceLocator.getBean("issueListenerContainer") as IssueListenerContainer
