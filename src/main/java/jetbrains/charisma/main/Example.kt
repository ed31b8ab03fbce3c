/*
 * The example runs each change through change(), which sets a login as the current user, runs the
 * block in a store transaction and clears the login afterwards. The issue created in the first
 * transaction is reused by later ones. The example then fetches four history endpoints with Basic
 * authentication for root and prints each status and body.
 */
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * The README's example: plays the rest of the tracker. It starts the program, creates a project,
 * users and an issue, changes them in transactions as two users, reads the history over HTTP and
 * leaves the server up.
 */
fun main() {
    val app = Application.start()
    val store = DnqUtils.getTransientStore() as TransientEntityStoreImpl
    // The login stays current for the whole transaction and is cleared in finally, even when the
    // block throws.
    fun change(login: String, block: () -> Unit) {
        CurrentUserProvider.set(login)
        try {
            store.transactional { block() }
        } finally {
            CurrentUserProvider.clear()
        }
    }

    // Assigned in the first transaction and read in the later ones. Reading it before that
    // assignment would throw.
    lateinit var issue: XdIssue
    change("root") {
        val root = XdUser.findOrCreate("root")
        val alice = XdUser.findOrCreate("alice")
        val project = XdProject.new("Demo", "DEMO", root)
        // root is granted every Permission value with null as the project. alice gets three
        // permissions in the Demo project.
        UserRoleImpl.grant(root.entity, null, *Permission.values())
        UserRoleImpl.grant(alice.entity, project.entity, Permission.READ_ISSUE, Permission.UPDATE_ISSUE, Permission.READ_COMMENT)
        issue = XdIssue.new(project, root, "First summary")
    }
    change("alice") { issue.summary = "Second summary"; issue.description = "Some text" }
    change("alice") { XdIssueComment.new(issue, XdUser.findOrCreate("alice"), "A comment") }
    // The readable id is read inside a transaction and then used in the request paths.
    val id = store.transactional { issue.idReadable }

    // start() with its default port always creates a server, so the !! holds here.
    val base = app.server!!.uri
    for (path in listOf("issue/$id/changes", "issue/$id/history", "event/issueEvents/$id", "api/issues/$id/activities")) {
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        // "root:" is the user root with an empty password.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("root:".toByteArray()))
        connection.setRequestProperty("Accept", "application/json")
        // A status of 400 or above reads the error stream instead, which may be null; the body
        // then prints as "null".
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)?.reader()?.readText()
        println("GET /$path -> ${connection.responseCode}\n$body\n")
    }
    println("Server up at $base (pages: ${base}page/EventBrowser, ${base}page/HistoryBrowser?issueId=$id)")
    // main returns here. The server's threads keep the process running, and the hook stops the app
    // on shutdown.
    Runtime.getRuntime().addShutdownHook(Thread { app.stop() })
}
