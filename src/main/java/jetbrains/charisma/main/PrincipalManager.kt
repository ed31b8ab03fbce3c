package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity

/**
 * Runs code on behalf of another user: between setTemporaryServerPrincipal(user) and
 * unsetTemporaryServerPrincipal() the current thread's user is `user`. Calls nest; unset restores
 * the user set before. The current-user provider reads [temporaryPrincipal] first.
 */
class PrincipalManager internal constructor() {
    fun setTemporaryServerPrincipal(user: Entity) {
        // push puts the user on top, so peek returns the newest one and nested calls stack.
        principals.get().push(user)
    }

    fun unsetTemporaryServerPrincipal() {
        // poll returns null on an empty stack, so an extra unset does nothing.
        principals.get().poll()
    }

    companion object {
        /**
         * One stack per thread, so a user set here is never seen by other threads.
         */
        private val principals = ThreadLocal.withInitial { java.util.ArrayDeque<Entity>() }

        /** The user set for the current thread, or null when none is set. */
        @JvmStatic
        fun temporaryPrincipal(): Entity? = principals.get().peek()
    }
}

private val principalManager = PrincipalManager()

fun getPrincipalManager(): PrincipalManager = principalManager
