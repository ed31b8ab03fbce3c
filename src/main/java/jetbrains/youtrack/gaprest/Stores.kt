package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * The application's transient entity store (bean "transientEntityStore").
 */
val transientEntityStore: TransientEntityStore
    get() = ServiceLocator.getBean("transientEntityStore") as TransientEntityStore

/**
 * The persistent store under the transient one.
 */
val persistentEntityStore: PersistentEntityStore
    get() = transientEntityStore.persistentStore as PersistentEntityStore
