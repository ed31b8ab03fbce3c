// Stand-in for the maker's typed layer (kotlinx.dnq): the store's session of the current thread.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.threadSessionOrThrow
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

val TransientEntityStore.session: TransientStoreSession
    get() = threadSessionOrThrow
