/*
 * Stand-in for the web app's sync endpoint: an HTTP server on localhost that takes the posted
 * JSON and answers with what it kept ("saved") and the widget payload ("widget") computed from the
 * latest day and weights in it. A test may set another status code.
 */
package org.tordatix.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

class SyncServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/sync"
    val received = mutableListOf<JSONObject>()
    var status = 200

    init {
        server.createContext("/sync") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            synchronized(received) { received += body }
            val bytes = reply(body).toString().toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun reply(p: JSONObject): JSONObject {
        val days = p.optJSONArray("days") ?: JSONArray()
        val weights = p.optJSONArray("weights") ?: JSONArray()
        val saved = JSONArray()
        fun count(n: Int, what: String) { if (n > 0) saved.put("$n $what" + if (n == 1) "" else "s") }
        count(days.length(), "day")
        count(weights.length(), "weigh-in")
        count(p.optJSONArray("workouts")?.length() ?: 0, "workout")
        val widget = JSONObject()
        for (i in 0 until days.length()) {
            val d = days.getJSONObject(i)
            for ((from, to) in listOf("steps" to "steps", "sleep_min" to "sleepMin", "total_kcal" to "kcal"))
                if (d.has(from)) widget.put(to, d.get(from))
        }
        if (weights.length() > 0) {
            val kgs = JSONArray()
            for (i in 0 until weights.length()) kgs.put(weights.getJSONObject(i).getDouble("kg"))
            widget.put("weights", kgs).put("weight", kgs.getDouble(kgs.length() - 1))
        }
        return JSONObject().put("saved", saved).put("widget", widget)
    }

    override fun close() = server.stop(0)
}
