/*
 * Defines a small suspending push protocol: a ValueFlow's collect feeds values into a FlowSink,
 * and each wrapper sink adds one rule before forwarding to the sink it holds. SafeSink refuses to
 * emit after release or from a coroutine with a different Job. ChainedSink forwards a running fold
 * kept in a ValueHolder. StopAwareSink ends collection by throwing AbortException, a
 * CancellationException that carries the throwing sink as its owner.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.CoroutineContext

fun interface FlowSink {
    suspend fun emit(value: Any?)
}

fun interface ValueFlow {
    suspend fun collect(sink: FlowSink)
}

fun interface SinkAction {
    suspend fun perform(sink: FlowSink)
}

fun interface SinkTransform {
    suspend fun apply(accumulator: Any?, value: Any?): Any?
}

fun interface SinkPredicate {
    suspend fun test(value: Any?): Boolean
}

/** Emits only from the collecting coroutine's context, and only until released. */
class SafeSink(@JvmField val sink: FlowSink, @JvmField val context: CoroutineContext) : FlowSink {
    @JvmField
    var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "emission after the sink was released" }
        // Only the Job elements are compared, so two contexts that both lack a Job both give null
        // and pass.
        check(currentCoroutineContext()[Job] === context[Job]) { "emission from another coroutine than the collecting one" }
        sink.emit(value)
    }

    fun release() {
        released = true
    }
}

class ValueHolder {
    @JvmField
    var empty = true
    @JvmField
    var value: Any? = null
}

class ChainedSink(
    @JvmField val holder: ValueHolder,
    @JvmField val sink: FlowSink,
    @JvmField val transform: SinkTransform
) : FlowSink {
    override suspend fun emit(value: Any?) {
        // The first value passes unchanged and later ones are folded into the held result, so with
        // addition the inputs 1, 2, 3 emit 1, 3, 6.
        holder.value = if (holder.empty) value else transform.apply(holder.value, value)
        holder.empty = false
        sink.emit(holder.value)
    }
}

class StopAwareSink(@JvmField val predicate: SinkPredicate, @JvmField val sink: FlowSink) : FlowSink {
    override suspend fun emit(value: Any?) {
        if (!predicate.test(value)) {
            throw AbortException(this)
        }
        sink.emit(value)
    }
}

class AbortException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")

data class KeyedValues(@JvmField val data: Map<Any?, Any?>) {
    companion object {
        @JvmField
        val EMPTY = KeyedValues(emptyMap())
    }
}
