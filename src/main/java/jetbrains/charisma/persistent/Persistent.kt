@file:JvmName("PersistentKt")

package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdApplicationMetaData

/** The provider of the current thread's user (bean "currentUser"). */
val currentUser: CurrentUserProvider
    get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

/** The signed-in user, or null for nobody (the guest). */
fun getLoggedInUserOrNull(): Entity? {
    val user = currentUser.get() ?: return null
    // The guest is a real user entity. It is told apart by its "login" matching
    // CurrentUserProvider.GUEST.
    return if (user.getProperty("login") == CurrentUserProvider.GUEST) null else user
}

/** The issue as a REST resource object. */
fun Entity.getAsIssue(): Issue = XodusDatabase.wrap(Issue::class.java, this)

/** The link types the program itself relies on. */
class IssueLinkTypeAux {
    /** "Subtask": "parent for" (outward) / "subtask of". */
    val subtask: Entity? get() = IssueLinkPrototypeImpl.find("Subtask")
}

/**
 * A new holder on each call. Its subtask getter looks the type up on every read, so nothing is
 * cached.
 */
fun getIssueLinkTypeAux(): IssueLinkTypeAux = IssueLinkTypeAux()

/** The application's metadata entity. */
val xdApplicationMetaData: XdApplicationMetaData
    get() = XdApplicationMetaData.wrap(ApplicationMetaDataImpl.get())
