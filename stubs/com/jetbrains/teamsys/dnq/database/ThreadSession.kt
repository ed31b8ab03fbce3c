// Stand-in for the maker's typed-persistence layer: the thread's session, or an error.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

val TransientEntityStore.threadSessionOrThrow: TransientStoreSession
    get() = threadSession ?: throw IllegalStateException("There is no transient session in the current thread")
