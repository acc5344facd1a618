package unnamed

import android.Manifest
import android.content.*
import android.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.nio.channels.FileLock

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val delivered = bindMessagingService()

    @Test
    fun backgroundMessageIsDeliveredToTheBoundService() {
        val task = KeyStoreHub(app, 0).process(Intent().putExtra("gcm.rawData64", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT)))
        ShadowLooper.idleMainLooper()
        assertEquals(-1, task.result)
        assertArrayEquals("hello".toByteArray(), delivered.single().getByteArrayExtra("rawData"))
        assertFalse(delivered.single().hasExtra("gcm.rawData64"))
    }

    @Test
    fun foregroundMessageStartsTheServiceOrFallsBackToBinding() {
        assertEquals(-1, KeyStoreHub(app, 0).process(Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND)).result)
        val started = shadowOf(app).nextStartedService
        assertEquals(listOf("com.google.firebase.MESSAGING_EVENT", app.packageName), listOf(started.action, started.`package`))
        val refusing = object : ContextWrapper(app) {
            override fun startService(service: Intent?) = throw IllegalStateException()
        }
        val task = KeyStoreHub(refusing, 0).process(Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(403, 1), listOf(task.result, delivered.size))
    }

    @Test
    fun wakefulDeliveryHoldsTheWakeLockOnlyWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK)
        val intent = Intent()
        assertEquals(-1, KeyStoreHub.bindAndHandleIntent(app, intent, true).result)
        assertTrue(SharedState.wakeLock.isHeld)
        ShadowLooper.idleMainLooper()
        assertFalse(SharedState.wakeLock.isHeld)
        shadowOf(app).denyPermissions(Manifest.permission.WAKE_LOCK)
        val plain = Intent()
        KeyStoreHub.bindAndHandleIntent(app, plain, true)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(intent, plain), delivered)
        assertEquals("[false, null]", listOf(intent, plain).map { it.extras?.get("com.google.firebase.iid.WakeLockHolder.wakefulintent") }.toString())
    }

    @Test
    fun fileLockIsHeldUntilReleased() {
        val lock = KeyStoreHub.acquireFileLock(app)!!
        assertTrue((lock.secondary as FileLock).isValid)
        assertNull(KeyStoreHub.acquireFileLock(app))
        lock.release()
        assertFalse((lock.secondary as FileLock).isValid)
        KeyStoreHub.acquireFileLock(app)!!.release()
    }
}
