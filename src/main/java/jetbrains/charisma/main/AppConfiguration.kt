package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.ring.RingDataStore
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.persistent.EventNotifierImpl
import jetbrains.youtrack.event.persistent.EventImporterImpl
import jetbrains.youtrack.event.persistent.EventUserMergeHandler
import jetbrains.youtrack.event.persistent.ImportedPersistentEventFactory
import jetbrains.youtrack.event.persistent.PersistentEventFactory
import jetbrains.youtrack.event.plugin.EventProviderImpl
import jetbrains.youtrack.event.rest.*
import jetbrains.youtrack.event.restOld.CustomFieldEventMarshaller
import jetbrains.youtrack.event.rollback.EventMultiplier
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import webr.framework.controller.CentralManager

/**
 * The beans that the program looks up by name and that no single class of it is. Entities looked
 * up as beans are prototypes: each look-up reads them in the caller's session.
 */
@Configuration
open class AppConfiguration {

    /**
     * The cast fails unless the store is a TransientEntityStoreImpl, whose persistentStore the
     * next bean reads.
     */
    @Bean open fun transientEntityStore() = DnqUtils.getTransientStore() as TransientEntityStoreImpl

    @Bean open fun persistentEntityStore() = transientEntityStore().persistentStore

    @Bean open fun modelMetaData() = DnqUtils.getModelMetaData()

    @Bean open fun realtimeEventFactory() = PersistentEventFactory()

    @Bean open fun importedEventFactory() = ImportedPersistentEventFactory()

    @Bean open fun eventNotifier() = EventNotifierImpl()

    @Bean open fun eventImporter() = EventImporterImpl()

    @Bean open fun eventUserMergeHandler() = EventUserMergeHandler()

    @Bean open fun eventProvider() = EventProviderImpl()

    @Bean open fun localizer() = Localizer()

    /**
     * No class of the program multiplies events: the rollback service starts with none.
     */
    @Bean open fun eventMultipliers(): Collection<EventMultiplier> = emptyList()

    /**
     * The program runs no workflow rules; a thread's changes are marked as not to be checked by them.
     */
    @Bean open fun ruleEngine(): RuleEngine = object : RuleEngine {
        // Per thread, so one thread's setting does not affect another's. Removal clears the value
        // instead of setting false.
        private val ignored = ThreadLocal<Boolean>()
        override fun addIgnoreThread() = ignored.set(true)
        override fun removeIgnoreThread() = ignored.remove()
    }

    /**
     * Stand-in for the sign-in hub: the program is its own hub, so a user's hub id is its entity id.
     */
    @Bean open fun ringDataStore(): RingDataStore = object : RingDataStore {
        // A null user gives a null hub id.
        override fun getUserRingId(user: Entity?): String? = user?.toIdString()
    }

    @Bean open fun typeConvertManager() = TypeConvertManager()

    @Bean open fun securityNavigator() = SecurityNavigator()

    @Bean open fun centralManager() = CentralManager()

    @Bean @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    open fun applicationMetaData(): Entity = ApplicationMetaDataImpl.get()

    @Bean @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    open fun undefinedUser(): Entity = UserImpl.findOrCreate("undefinedUser")

    @Bean @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    open fun deletedUser(): Entity = UserImpl.findOrCreate("deletedUser")

    /**
     * Each marshaller handles the events of one category; the custom field one sets its own.
     */
    @Bean open fun eventMarshaller(context: ApplicationContext, customFieldEventMarshaller: CustomFieldEventMarshaller): EventMarshaller {
        // Fetches the category bean by name and sets it on the marshaller. getBean throws if no
        // bean has that name.
        fun marshaller(category: String, marshaller: AbstractEventMarshaller) =
                marshaller.apply { setCategory(context.getBean(category) as EventCategory) }
        // One marshaller instance per legacy field, each with its category bean
        // "legacy<Name>Category", for example "legacyPriorityCategory".
        val legacy = listOf("AffectsVersions", "Assignee", "FixVersions", "FixedInBuild", "Priority", "State", "Subsystem", "Type")
                .map { marshaller("legacy${it}Category", LegacyCustomFieldEventMarshaller()) }
        // List order: the fixed marshallers, then the eight legacy ones, then the custom field
        // one, which keeps the category it set itself.
        return EventMarshallerDispatch().apply {
            setMarshallers(listOf(
                    marshaller("attachmentsCategory", AttachmentsEventMarshaller()),
                    marshaller("linksCategory", LinksEventMarshaller()),
                    marshaller("permittedGroupCategory", PermittedGroupEventMarshaller()),
                    marshaller("projectCategory", ProjectEventMarshaller()),
                    marshaller("tagsCategory", TagEventMarshaller()),
                    marshaller("totalVotesCategory", VotesEventMarshaller()),
                    marshaller("summaryCategory", SimplePropertyEventMarshaller()),
                    marshaller("descriptionCategory", SimplePropertyEventMarshaller()),
                    marshaller("issueResolvedCategory", SimplePropertyEventMarshaller())
            ) + legacy + customFieldEventMarshaller)
        }
    }
}
