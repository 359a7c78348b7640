package app.av.connection

import io.socket.client.Ack
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule

/**
 * A socket.io acknowledgement that answers by itself when the server stays silent: once [timeoutMs] has passed
 * without a reply, [call] gets a [NoAck] as its first argument. Whichever comes first, the reply or the timeout, is
 * the one answer: subclasses open [call] with `if (!firstAnswer(args)) return`.
 */
abstract class AckWithTimeout(timeoutMs: Long) : Ack {
    private val answered = AtomicBoolean(false)
    private val timeout: TimerTask? = if (timeoutMs > 0) timer.schedule(timeoutMs) { call(NoAck()) } else null

    /** True for the first answer only: a reply after the timeout, or the timeout after a reply, is dropped. */
    protected fun firstAnswer(args: Array<out Any?>): Boolean {
        val timedOut = args.firstOrNull() is NoAck
        if (!timedOut) timeout?.cancel()
        return answered.compareAndSet(false, true)
    }

    private companion object {
        val timer = Timer("socket-ack-timeout", true)
    }
}
