/*
 * Stand-in for the Sinote server, for tests and the start command: memos, part upload and
 * transcription jobs, on 127.0.0.1 only. Speech recognition is not rebuilt: a job's markdown is
 * computed from the part (its name and size) and the marks sent with it.
 * Run: main(port).
 */
package net.obraro.sinote.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class SinoteServer(port: Int = 0) {
    class Part(val name: String, val type: String, val data: ByteArray)

    /** memo id -> title and the parts uploaded to it */
    val memos = ConcurrentHashMap<String, Pair<String, MutableList<Part>>>()
    private val jobs = ConcurrentHashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex -> ex.use { route(it) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange) {
        val p = ex.requestURI.path.trim('/').split('/')
        when {
            p == listOf("") -> send(ex, 200, "<html><body><h1>Sinote</h1></body></html>", "text/html")
            ex.requestMethod == "POST" && p == listOf("api", "memos") -> {
                val title = JSONObject(String(ex.requestBody.readBytes())).optString("title")
                val id = UUID.randomUUID().toString().replace("-", "")
                memos[id] = title to mutableListOf()
                json(ex, 200, JSONObject().put("id", id))
            }
            ex.requestMethod == "POST" && p.size == 4 && p[1] == "memos" && p[3] == "upload" -> {
                val memo = memos[p[2]] ?: return json(ex, 404, JSONObject().put("detail", "no such memo"))
                val part = multipart(ex)["file"]!!
                when {
                    part.data.isEmpty() -> json(ex, 422, JSONObject().put("detail", "empty part"))
                    !part.type.startsWith("audio/") && part.type != "video/mp4" ->
                        json(ex, 415, JSONObject().put("detail", "not audio: ${part.type}"))
                    else -> synchronized(memo) {
                        memo.second.add(part)
                        json(ex, 200, JSONObject().put("part_id", "${p[2]}-${memo.second.size}"))
                    }
                }
            }
            ex.requestMethod == "POST" && p == listOf("api", "transcribe") -> {
                val form = multipart(ex)
                val job = UUID.randomUUID().toString()
                jobs[job] = transcribe(form["file"]!!, JSONArray(String(form["marks"]!!.data)), String(form["link"]!!.data))
                json(ex, 200, JSONObject().put("job", job))
            }
            p.size == 3 && p[1] == "transcribe" -> {
                val status = (if (ex.requestMethod == "DELETE") jobs.remove(p[2]) else jobs[p[2]])
                    ?: return json(ex, 404, JSONObject().put("detail", "no such job"))
                json(ex, 200, status)
            }
            else -> json(ex, 404, JSONObject().put("detail", "not found"))
        }
    }

    private fun transcribe(part: Part, marks: JSONArray, link: String): JSONObject {
        val out = JSONObject().put("language", "und").put("started_at", LocalDateTime.now().withNano(0).toString())
            // AAC at 128 kbit/s is 16,000 bytes a second.
            .put("duration_s", part.data.size / 16000.0)
        if (part.data.isEmpty()) return out.put("status", "failed").put("error", "empty part").put("markdown", "")
        val md = StringBuilder("Part ${part.name}, ${part.data.size} bytes.")
        val placed = JSONArray()
        for (i in 0 until marks.length()) {
            val m = marks.getJSONObject(i)
            md.append("\n\n![${m.optString("caption")}]($link${m.getString("name")})")
            placed.put(m.getString("name"))
        }
        return out.put("status", "ready").put("markdown", md.toString()).put("placed", placed)
    }

    private fun multipart(ex: HttpExchange): Map<String, Part> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split(boundary).drop(1).filterNot { it.startsWith("--") }.associate { s ->
            val head = s.substringBefore("\r\n\r\n")
            fun header(re: String) = Regex(re).find(head)?.groupValues?.get(1).orEmpty()
            header("name=\"([^\"]*)\"") to Part(
                header("filename=\"([^\"]*)\""), header("Content-Type: (\\S+)"),
                s.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun json(ex: HttpExchange, code: Int, o: JSONObject) = send(ex, code, o.toString(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = SinoteServer(args.firstOrNull()?.toInt() ?: 8765)
    println("Sinote server stand-in at ${server.url}")
}
