package jetbrains.youtrack.event.audit

import jetbrains.youtrack.event.TestProgram

/** A page opened over HTTP, and actions sent from it the way its script sends them (window, cn, ev, p0, inputs). */
class Page(private val template: String, query: String, private val login: String) {
    val opened = TestProgram.http("GET", "page/$template$query", login, "text/html")
    /**
     * Window id from the page's w:"..." script value; null if absent, and act then fails on the
     * !!.
     */
    private val window = Regex("w:\"([^\"]+)\"").find(opened.body)?.groupValues?.get(1)

    /**
     * Map addition lets a field with the key w, cn or ev replace the default value.
     */
    fun act(cn: String, ev: String = "click", vararg fields: Pair<String, String>): String =
        TestProgram.http("POST", "page/$template/action", login, form = mapOf("w" to window!!, "cn" to cn, "ev" to ev) + fields).body
}
