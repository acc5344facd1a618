package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class FlowsTest {
    @Test
    fun operatorsStartAccumulateAndStop() {
        val start = KeyStoreHub(20, SinkAction { it.emit(0) }, Numbers)
        val sums = KeyStoreHub(21, start, SinkTransform { sum, value -> sum as Int + value as Int })
        val small = KeyStoreHub(22, sums, SinkPredicate { (it as Int) < 3 })
        assertEquals(listOf(listOf(0, 1, 2, 3), listOf(0, 1, 3, 6), listOf(0, 1)), listOf(start, sums, small).map { collected(it) })
        val foreign = AbortException(Any())
        assertSame(foreign, assertThrows(AbortException::class.java) { runBlocking { small.collect { throw foreign } } })
        var kept: FlowSink? = null
        collected(KeyStoreHub(20, SinkAction { kept = it }, Numbers))
        assertThrows(IllegalStateException::class.java) { runBlocking { kept!!.emit(9) } }
    }

    @Test
    fun valuesUpdateOnlyWhileListedKeysStay() {
        val hub = KeyStoreHub(16)
        val rules = hub.primary as HashMap<Any?, Any?>
        rules[null] = listOf("a")
        hub.secondary = KeyedValues(mapOf("a" to 1, "b" to 2))
        val changedB = KeyedValues(mapOf("a" to 1, "b" to 3))
        KeyStoreHub.updateValues(hub, changedB)
        assertThrows(NullPointerException::class.java) { KeyStoreHub.updateValues(hub, KeyedValues(mapOf("a" to 5))) }
        assertSame(changedB, hub.secondary)
        rules.clear()
        rules["owner"] = listOf("a")
        assertThrows(IllegalStateException::class.java) { KeyStoreHub.updateValues(hub, KeyedValues.EMPTY) }
        assertEquals(KeyedValues(mapOf("a" to 1)), KeyStoreHub.retainKeys(changedB, listOf("a", "z")))
    }

    @Test
    fun snapshotIsAStableUnmodifiableCopy() {
        val hub = KeyStoreHub(25)
        val map = hub.primary as HashMap<Any?, Any?>
        map["k"] = "v"
        val snapshot = hub.snapshot()
        map["k2"] = "v2"
        assertEquals(mapOf("k" to "v"), snapshot)
        assertSame(snapshot, hub.snapshot())
        assertThrows(UnsupportedOperationException::class.java) { (snapshot as MutableMap<Any?, Any?>)["x"] = 1 }
    }
}
