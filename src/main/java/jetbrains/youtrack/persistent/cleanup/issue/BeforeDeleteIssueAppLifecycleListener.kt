package jetbrains.youtrack.persistent.cleanup.issue

import jetbrains.youtrack.api.application.AppLifecycleListener

/** Listeners that must start before deleted issues are cleaned up (they set up what the cleanup relies on). */
interface BeforeDeleteIssueAppLifecycleListener : AppLifecycleListener
