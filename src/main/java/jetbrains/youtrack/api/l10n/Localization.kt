package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlin.properties.ReadOnlyProperty

/**
 * The program's messages (bundle jetbrains/youtrack/api/l10n/messages) in the current user's
 * locale: the "localizer" bean.
 */
val localizer: Localizer
    get() = ServiceLocator.getBean("localizer") as Localizer

/** An object whose properties are messages, declared with localize0 / localize1. */
interface LocalizationMessagesContainer

/** A message without arguments: `val title: () -> String by localize0("Events.lost_change")`. */
fun localize0(key: String): ReadOnlyProperty<LocalizationMessagesContainer, () -> String> {
    // Bean and message are looked up on each call, so the text follows the locale at call time,
    // not at declaration.
    val message: () -> String = { localizer.localizedMsg(key) }
    // The same function is returned for every container and property.
    return ReadOnlyProperty { _, _ -> message }
}

/** A message with one argument, which fills the message's {0}. */
fun localize1(key: String): ReadOnlyProperty<LocalizationMessagesContainer, (Any) -> String> {
    val message: (Any) -> String = { arg -> localizer.localizedMsg(key, arg) }
    return ReadOnlyProperty { _, _ -> message }
}
