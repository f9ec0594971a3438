package net.obraro.sinote

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Collects Recorder's events, still handing each to the listener that was set before. */
class Events {
    private val queue = LinkedBlockingQueue<Pair<String, JSONObject>>()

    init {
        val before = Recorder.listener
        Recorder.listener = { event, data -> before?.invoke(event, data); queue.put(event to data) }
    }

    fun await(event: String): JSONObject {
        while (true) {
            val (e, data) = queue.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no $event event")
            if (e == event) return data
        }
    }
}
