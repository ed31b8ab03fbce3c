/*
 * Boots and shuts down the program in a fixed order. First the persistent classes are registered
 * and the model is scanned. The base entities are then created in a transaction. Next the Spring
 * context is built and handed to ServiceLocator, and the web layer is wired to the store. Finally
 * refactorings run, lifecycle listeners start in dependency order (each in its own transaction),
 * and optionally the HTTP server starts. stop undoes this in reverse: server, listeners in reverse
 * start order, then the context.
 */
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueImpl
import com.jetbrains.teamsys.dnq.database.threadSessionOrThrow
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.youtrack.event.audit.EventBrowser_RootHtmlTemplateController
import jetbrains.youtrack.event.audit.HistoryBrowser_RootHtmlTemplateController
import webr.framework.http.TemplateRegistry
import webr.framework.http.Transactions
import webr.framework.http.Transformers
import jetbrains.charisma.refactoring.RefactoringRunner
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.AppLifecycleListenerWithDeps
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl
import jetbrains.youtrack.event.persistent.ImportedPersistentEventImpl
import jetbrains.youtrack.event.persistent.PersistentEventImpl
import jetbrains.youtrack.event.plugin.EventsList_RootHtmlTemplateController
import jetbrains.youtrack.persistent.Model
import kotlinx.dnq.XdModel
import mu.KLogging
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * The program's start: the store with the model registered, the Spring context, the app lifecycle
 * listeners and the migrations, then the HTTP server on 127.0.0.1 (port: setting `youtrack.port`).
 */
class Application(val context: AnnotationConfigApplicationContext, private val listeners: List<AppLifecycleListener>) {
    /**
     * Stays null when the program starts with a null port.
     */
    var server: HttpServer? = null

    fun stop() {
        server?.stop()
        val store = DnqUtils.getTransientStore() as TransientEntityStoreImpl
        // Reversed, so a listener stops before the listeners it depends on.
        listeners.asReversed().forEach { store.transactional { _ -> it.stop() } }
        context.close()
    }

    companion object : KLogging() {
        /**
         * An absent "youtrack.port" gives 8080. A value that is not a number makes toInt throw.
         * Only an explicit null starts no server.
         */
        fun start(port: Int? = ConfigurationParameter.getParameter("youtrack.port")?.toInt() ?: 8080): Application {
            val store = TransientEntityStoreImpl()
            Model.register()
            listOf(AbstractPersistentEventImpl(), PersistentEventImpl(), ImportedPersistentEventImpl(),
                    EventSequenceTypeImpl(), EventTypeImpl(), PersistentFileImpl()).forEach { it.run() }
            XdModel.scanPackages("jetbrains")
            // The metadata entity and the guest, undefinedUser and deletedUser users exist before
            // any bean or listener runs.
            store.transactional {
                DnqUtils.createEnumConstants()
                ApplicationMetaDataImpl.get()
                listOf("guest", "undefinedUser", "deletedUser").forEach { UserImpl.findOrCreate(it) }
            }

            val context = AnnotationConfigApplicationContext()
            // The context is handed to ServiceLocator before scanning, so by-name lookups such as
            // filterFieldAwareCollection resolve from it.
            ServiceLocator.setApplicationContext(context)
            context.scan("jetbrains")
            context.refresh()
            ServiceLocatorAdapter.initAll(context)
            // Needs the currentUser bean, so it runs after refresh.
            wireWeb(store, context.getBean("currentUser") as CurrentUserProvider)

            // Refactorings finish before any listener starts.
            RefactoringRunner().run(context)
            val listeners = ordered(context.getBeansOfType(AppLifecycleListener::class.java).values)
            // Each start runs in its own transaction. An exception propagates and ends start()
            // with no Application returned.
            listeners.forEach { store.transactional { _ -> it.start() } }
            val app = Application(context, listeners)
            if (port != null) {
                app.server = HttpServer.start(port)
            }
            logger.info { "Started" + (app.server?.let { " on ${it.uri}" } ?: "") }
            return app
        }

        /**
         * The pages by template name, entity parameters and path values, and a store transaction per
         * request; messages in the current user's locale.
         */
        private fun wireWeb(store: TransientEntityStoreImpl, currentUser: CurrentUserProvider) {
            TemplateRegistry.register(EventBrowser_RootHtmlTemplateController())
            TemplateRegistry.register(HistoryBrowser_RootHtmlTemplateController())
            TemplateRegistry.register(EventsList_RootHtmlTemplateController())
            // Turns an id string into an entity of the thread's current session. It throws when
            // called outside a session.
            val byId = { id: String -> store.threadSessionOrThrow.let { it.getEntity(it.toEntityId(id)) } }
            // Entities convert to strings by toIdString and back through byId.
            TypeConvertManager.register(Entity::class.java, { (it as Entity).toIdString() }, byId)
            Transformers.register("entityById", byId)
            Transformers.register("issueById") { IssueImpl.fromId(it) }
            // Each request begins its own session. At the end it commits or aborts, and does
            // nothing when the thread has no session.
            Transactions.setHook(object : Transactions.Hook {
                override fun begin() {
                    store.beginSession()
                }

                override fun end(commit: Boolean) {
                    store.threadSession?.let { if (commit) it.commit() else it.abort() }
                }
            })
            // The locale is read from the current user's profile each time a message is looked up.
            Localizer.setLocaleProvider { currentUser.generalProfile.locale }
        }

        /**
         * Each listener comes after the listeners it depends on.
         */
        private fun ordered(all: Collection<AppLifecycleListener>): List<AppLifecycleListener> {
            // The LinkedHashSet keeps insertion order, which is dependency-first order, and skips
            // listeners already added. For example, if A depends on B, visiting A adds B and then
            // A, giving [B, A].
            val result = LinkedHashSet<AppLifecycleListener>()
            fun visit(listener: AppLifecycleListener) {
                if (listener in result) return
                // Dependencies are visited and added even when they are not among the given
                // listeners.
                if (listener is AppLifecycleListenerWithDeps) listener.dependencies.forEach { visit(it) }
                result.add(listener)
            }
            all.forEach { visit(it) }
            return result.toList()
        }
    }
}

/**
 * Starts with the configured or default port and stops the app on JVM shutdown.
 */
fun main() {
    val app = Application.start()
    Runtime.getRuntime().addShutdownHook(Thread { app.stop() })
}
