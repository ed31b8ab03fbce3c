package jetbrains.youtrack.event

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.main.Application
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

/**
 * The program as its start brings it up, once per test run, on a free port of 127.0.0.1; tests
 * change it the way the rest of the tracker does, in transactions as a signed-in user.
 */
object TestProgram {
    /**
     * Lazy: the program starts on first use, once per JVM, and all tests share its data.
     */
    val app: Application by lazy {
        // Binding port 0 picks a free port, which is released again before the program takes its
        // number.
        val port = ServerSocket(0).use { it.localPort }
        Application.start(port)
    }

    val store: TransientEntityStoreImpl
        get() = app.let { DnqUtils.getTransientStore() as TransientEntityStoreImpl }

    /**
     * One counter serves all prefixes: unique("NTF") then unique("Estimate") gives NTF1,
     * Estimate2.
     */
    private var unique = 0

    /** A name no other test uses, e.g. for a project's short name. */
    @Synchronized
    fun unique(prefix: String) = prefix + (++unique)

    /** Runs block in one transaction as the user of that login (null: nobody signed in). */
    fun <T> change(login: String?, block: () -> T): T {
        if (login != null) CurrentUserProvider.set(login)
        try {
            return store.transactional { block() }
        } finally {
            // Cleared even when login is null or block throws, so no user carries into the next
            // change.
            CurrentUserProvider.clear()
        }
    }

    class Answer(val code: Int, val body: String)

    /**
     * One HTTP request to the running program, signed in by basic authentication when login is given;
     * form: fields sent url-encoded as the body (e.g. a page action).
     */
    fun http(method: String, path: String, login: String? = null, accept: String = "application/json", form: Map<String, String>? = null): Answer {
        val connection = URL("${app.server!!.uri}${path.removePrefix("/")}").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", accept)
        if (login != null) {
            // Basic credentials with an empty password: login "alice" is sent as "alice:".
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:".toByteArray()))
        }
        if (form != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { out ->
                out.write(form.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
            }
        }
        /**
         * Error responses come on errorStream, and inputStream would throw IOException for them.
         */
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Answer(connection.responseCode, stream?.reader()?.readText() ?: "")
    }
}
