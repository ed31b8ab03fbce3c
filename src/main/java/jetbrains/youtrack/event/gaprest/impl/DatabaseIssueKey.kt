/*
 * Exposes an issue's project and its number within that project as a REST entity backed by a
 * database entity, resolving the persistent class instance from the entity's own store.
 */
package jetbrains.youtrack.event.gaprest.impl

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.core.issue.IssueKeyImpl
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed

open class DatabaseIssueKey : MpsDatabaseEntity(), IssueKey {

    /**
     * Fails with a cast exception if the entity's store is not a TransientEntityStoreImpl.
     */
    override val mpsClass: IssueKeyImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(IssueKeyImpl::class.java) as IssueKeyImpl

    override val project: Project? by directed(Project::class)

    override val numberInProject: Long by long()

}
