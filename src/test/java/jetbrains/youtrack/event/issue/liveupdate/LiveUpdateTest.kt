/*
 * Tests live issue updates over server-sent events. A user asks api/issues/{id}/subscription for a
 * ticket, then opens eventSource/{ticket} and keeps reading from it. Stream reads the event stream
 * on a daemon thread into a queue of "name data" strings, counts ping data separately, and sets
 * ended once the body ends or reading fails. The test changes the issue in transactions and checks
 * what each subscriber's stream receives. It then uses the eventConsumer, issueListenerContainer
 * and issueLifecycleListener beans to show that pinging drops a closed stream and that stopping
 * ends the rest.
 */
package jetbrains.youtrack.event.issue.liveupdate

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventConsumerImpl
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class LiveUpdateTest {

    /** A client of the program reading an issue's event stream: events as "name data", pings counted apart. */
    class Stream(login: String, ticket: String, query: String = "") {
        /**
         * The reader thread fills this queue; next and none drain it.
         */
        val events = LinkedBlockingQueue<String>()
        val pings = AtomicInteger()
        /**
         * The request is sent when the object is built, with the login and an empty password as
         * Basic auth; ofLines gives the body as a stream of lines that the reader thread consumes.
         */
        private val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${TestProgram.app.server!!.uri}eventSource/$ticket$query"))
                .header("Accept", "text/event-stream")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:".toByteArray())).build(),
                HttpResponse.BodyHandlers.ofLines())
        /**
         * Volatile so the test thread sees the reader thread's write.
         */
        @Volatile
        var ended = false

        init {
            assertEquals(200, response.statusCode())
            // A daemon thread, so a stream that is never closed does not keep the JVM alive.
            thread(isDaemon = true) {
                var name = ""
                try {
                    response.body().forEach { line ->
                        when {
                            // The name holds until the blank line that ends the event, so it
                            // applies to every data line in between; with no event line it stays
                            // empty, and the queued string then starts with a space.
                            line.startsWith("event:") -> name = line.removePrefix("event:").trim()
                            line.startsWith("data:") -> line.removePrefix("data:").trim().let {
                                // Pings are counted and never queued, so next and none see only
                                // real events.
                                if (it == "{\"eventType\":\"ping\"}") pings.incrementAndGet() else events.add("$name $it")
                            }
                            line.isEmpty() -> name = ""
                        }
                    }
                } catch (e: Exception) {
                }
                // Set both when the body ends normally and after reading throws.
                ended = true
            }
        }

        /**
         * Returns null after 5 seconds with no event.
         */
        fun next(): String? = events.poll(5, TimeUnit.SECONDS)

        /** The next event, or null if none comes within a short while. */
        fun none(): String? = events.poll(700, TimeUnit.MILLISECONDS)

        /**
         * Closing the body is how the client leaves; the checks further on poll until the server
         * drops the subscriber.
         */
        fun close() = response.body().close()
    }

    private fun ticket(issueId: String, login: String): TestProgram.Answer = TestProgram.http("GET", "api/issues/$issueId/subscription", login)

    /**
     * Takes the ticket out of the subscription JSON; the !! fails if the answer has none.
     */
    private fun subscribe(issueId: String, login: String, query: String = "") =
            Stream(login, Regex("\"ticket\":\"([^\"]+)\"").find(ticket(issueId, login).body)!!.groupValues[1], query)

    /**
     * Polls up to 50 times, 100 ms apart, then asserts once more so that a failure shows the last
     * value.
     */
    private fun <T> eventually(what: String, value: () -> T, expected: T) {
        for (i in 1..50) if (value() == expected) return else Thread.sleep(100)
        assertEquals(expected, value(), what)
    }

    @Test
    fun `a subscriber's stream carries the changes and messages he may see`() {
        val (alice, bob, carol) = listOf("alice", "bob", "carol").map { TestProgram.unique(it) }
        val devs = TestProgram.unique("devs")
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            val project = XdProject.new("Live", TestProgram.unique("LIVE"), root)
            listOf(alice, bob).forEach {
                UserRoleImpl.grant(XdUser.findOrCreate(it).entity, project.entity, Permission.READ_ISSUE, Permission.UPDATE_ISSUE, Permission.READ_COMMENT)
            }
            XdUser.findOrCreate(carol)
            XdUserGroup.findOrCreate(devs).addUser(XdUser.findOrCreate(alice))
            XdIssue.new(project, root, "First")
        }
        val id = TestProgram.change(null) { issue.idReadable }
        // carol exists but has no role in the project and gets 403; a request with no login gets
        // 401; an unknown ticket gets 404.
        assertEquals(403, ticket(id, carol).code)
        assertEquals(401, ticket(id, "").code)
        assertEquals(404, TestProgram.http("GET", "eventSource/no-such-ticket", accept = "text/event-stream").code)

        val aliceStream = subscribe(id, alice)
        // omitEventNames drops the event line, so bob's queued strings start with a space.
        val bobStream = subscribe(id, bob, "?omitEventNames=true")

        // a change both may see reaches each stream once (bob asked for events without names)
        TestProgram.change(alice) { issue.summary = "Second" }
        for ((stream, name) in listOf(aliceStream to "issueActivity", bobStream to "")) {
            val event = stream.next()!!
            assertTrue(event.startsWith("$name {") && "\"eventType\":\"issueActivity\"" in event && "Second" in event, event)
            // none must time out, which shows the change was delivered once.
            assertNull(stream.none())
        }
        // the description is kept as a blob text and reaches the streams with its new value
        TestProgram.change(alice) { issue.description = "Told" }
        for (stream in listOf(aliceStream, bobStream)) stream.next()!!.let { assertTrue("\"added\":\"Told\"" in it, it) }

        // a comment only alice's group may see, a public one, and a message for alice
        val (secret, public) = TestProgram.change(alice) {
            // The message is put in the context for this issue and reaches only alice's stream, as
            // issueMessage, ahead of the comment events.
            ContextProvider.getOrCreateContext().messages[issue.entity] = listOf("Saved")
            XdIssueComment.new(issue, XdUser.findOrCreate(alice), "For devs").apply { permittedGroup.add(XdUserGroup.findOrCreate(devs)) } to
                    XdIssueComment.new(issue, XdUser.findOrCreate(alice), "For all")
        }
        val (secretId, publicId) = TestProgram.change(null) { secret.entity.toIdString() to public.entity.toIdString() }
        assertTrue(aliceStream.next()!!.let { it.startsWith("issueMessage {") && "[\"Saved\"]" in it })
        // The two comment events may arrive in either order, so they are compared as a set.
        assertEquals(setOf(secretId, publicId), setOf(aliceStream.next()!!, aliceStream.next()!!).map { Regex("\"added\":\\[\\{\"id\":\"([^\"]+)\"").find(it)!!.groupValues[1] }.toSet())
        assertTrue("\"added\":[{\"id\":\"$publicId\"}]" in bobStream.next()!!)
        assertNull(aliceStream.none())
        assertNull(bobStream.none())

        // both comments removed with their history: alice sees both removals, bob the public one
        TestProgram.change(alice) {
            val comments = listOf(secret.entity, public.entity)
            // The comments' events are deleted first, then the comments themselves.
            EventMethods.getPersistentEventsDirect(issue.entity, null).filter { it.getLink("target_IssueComment") in comments }.forEach { it.delete() }
            comments.forEach { it.delete() }
        }
        // Asserts that the next event is a REMOVE and returns the id of the removed comment.
        val removed = { stream: Stream -> stream.next()!!.let { assertTrue("\"type\":\"REMOVE\"" in it, it); Regex("\"removed\":\\{\"id\":\"([^\"]+)\"").find(it)!!.groupValues[1] } }
        assertEquals(setOf(secretId, publicId), setOf(removed(aliceStream), removed(aliceStream)))
        assertEquals(publicId, removed(bobStream))
        assertNull(aliceStream.none())
        assertNull(bobStream.none())

        // pings reach open streams; a stream its client closed is dropped
        val consumer = ServiceLocator.getBean("eventConsumer") as EventConsumerImpl
        val container = ServiceLocator.getBean("issueListenerContainer") as IssueListenerContainer
        // Logins of all subscribers across all issues, read from the container inside a
        // transaction.
        val subscribers = { TestProgram.change(null) { container.issueToListener.beginRead().flatMap { e -> e.value.map.beginRead().map { it.key.entity.getProperty("login") } } } }
        assertEquals(setOf(alice, bob), subscribers().toSet())
        val pings = aliceStream.pings.get()
        bobStream.close()
        // pingAll is called before each read of the subscribers, until only alice is left.
        eventually("subscribers after bob closed his stream", { consumer.pingAll(); subscribers() }, listOf(alice))
        eventually("alice pinged", { aliceStream.pings.get() > pings }, true)

        // stopping the program closes the subscriptions
        (ServiceLocator.getBean("issueLifecycleListener") as IssueLifecycleListener).stop()
        // After stop, alice's reader thread reaches its end and no subscriber is left in the
        // container.
        eventually("alice's stream ended", { aliceStream.ended }, true)
        assertEquals(listOf<Any>(), subscribers())
    }
}
