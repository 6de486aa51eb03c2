/*
 * Fans one stream of encoded frames and text messages out to many viewers, each with a bounded
 * queue and its own daemon sender thread. publish updates a buffer of frames since the last
 * keyframe and then offers the frame to every viewer. add holds the same lock, so a new viewer
 * gets the config and buffered frames first, then every frame published afterwards. Viewers
 * joining mid-stream or overflowing skip to the next keyframe and ask the encoder for one.
 */
package com.beltano.carcast.net

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class VideoHub(private val keepRecent: Boolean = true, private val requestKeyFrame: () -> Unit) {
    interface Sender { fun send(message: Any) }

    private val viewers = CopyOnWriteArrayList<Viewer>()
    private val lock = Any()
    private val recent = ArrayList<VideoPacket>()
    @Volatile private var config: String? = null
    val viewerCount: Int get() = viewers.size

    fun publishConfig(config: String) = synchronized(lock) {
        this.config = config
        viewers.forEach { it.offerText(config) }
    }

    fun publishText(text: String) = viewers.forEach { it.offerText(text) }

    fun publish(frame: VideoPacket) {
        synchronized(lock) {
            remember(frame)
            viewers.forEach { it.offerFrame(frame) }
        }
    }

    fun add(session: Sender): Viewer {
        val viewer = Viewer(session, requestKeyFrame) { viewers.remove(it) }
        val initial = ArrayList<Any>()
        synchronized(lock) {
            config?.let(initial::add)
            initial.addAll(recent)
            // A non-empty buffer always starts with a keyframe, so the viewer can decode at once.
            // Otherwise it drops deltas until a keyframe arrives.
            if (recent.isNotEmpty()) viewer.skipKeyWait()
            viewers.add(viewer)
        }
        viewer.start(initial)
        requestKeyFrame()
        return viewer
    }

    private fun remember(frame: VideoPacket) {
        if (!keepRecent) return
        // Keep only the frames since the last keyframe so a new viewer can
        // start decoding at once. If that run grows too long, drop it and
        // ask for a fresh keyframe.
        if (frame.key) recent.clear()
        else if (recent.isEmpty()) return
        // At 120 frames the buffer is emptied and stays empty until the next keyframe starts a new
        // run.
        if (recent.size >= RECENT_LIMIT) {
            recent.clear(); requestKeyFrame(); return
        }
        recent.add(frame)
    }

    class Viewer(private val sender: Sender, private val requestKeyFrame: () -> Unit, private val onClosed: (Viewer) -> Unit) {
        private val queue = ArrayBlockingQueue<Any>(QUEUE_SIZE)
        @Volatile private var waitingForKey = true
        @Volatile var dropped: Long = 0; private set
        internal fun skipKeyWait() { waitingForKey = false }
        internal fun start(initial: List<Any> = emptyList()) {
            thread(isDaemon = true, name = "video-viewer") {
                try {
                    initial.forEach { sender.send((it as? VideoPacket)?.packet ?: it) }
                    while (true) {
                        val item = queue.take()
                        if (item === STOP) break
                        sender.send((item as? VideoPacket)?.packet ?: item)
                    }
                } catch (_: Exception) {
                } finally {
                    // This removes the viewer from the hub, also when send throws.
                    onClosed(this)
                }
            }
        }
        /**
         * When the queue is full, the text message is dropped silently.
         */
        internal fun offerText(text: String) { queue.offer(text) }
        internal fun offerFrame(frame: VideoPacket) {
            if (waitingForKey) {
                if (!frame.key) { dropped++; return }
                waitingForKey = false
            }
            if (queue.offer(frame)) return
            // A full queue is flushed whole, so the queued items plus this frame count as dropped,
            // for example 6 + 1 = 7. Queued text messages are discarded and counted too.
            dropped += (queue.size + 1).toLong()
            queue.clear()
            waitingForKey = true
            requestKeyFrame()
        }
        /**
         * Clearing first makes room, so STOP always fits in the queue. The thread then exits after
         * its current send.
         */
        fun close() { queue.clear(); queue.offer(STOP) }
    }

    private companion object {
        val STOP = Any()
        const val QUEUE_SIZE = 6
        const val RECENT_LIMIT = 120
    }
}
