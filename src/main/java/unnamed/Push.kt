/*
 * Delivers intents to a messaging service and tracks each delivery as a PendingTask, a wrapper
 * around a CompletableFuture. ServiceStartCall tries startService and turns the outcome into a
 * status code. ServiceStartFallback, on API 26 and later, retries a 402 through
 * KeyStoreHub.bindAndHandleIntent. ServiceBinder queues intents until the bound service's
 * Messenger arrives, then sends each one as a Message. CompletionCallback releases the shared wake
 * lock once for each wakeful intent.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import java.lang.reflect.Constructor
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Consumer
import java.util.function.Function

class PendingTask(@JvmField val future: CompletableFuture<Any?> = CompletableFuture()) {
    val result: Any?
        get() = future.getNow(null)

    fun addCompletionListener(listener: Consumer<PendingTask>): PendingTask {
        future.whenComplete { _, _ -> listener.accept(this) }
        return this
    }

    fun continueWith(executor: Executor, continuation: Function<PendingTask, Any?>): PendingTask {
        // handleAsync runs the continuation on the executor whether this task succeeded or failed.
        // The continuation receives this task, not its value, and its return value or thrown
        // exception settles the new task.
        return PendingTask(future.handleAsync({ _, _ -> continuation.apply(this) }, executor))
    }

    fun continueWithTask(executor: Executor, continuation: Function<PendingTask, PendingTask>): PendingTask {
        // thenCompose makes the new task finish with whatever the task returned by the
        // continuation finishes with.
        return PendingTask(future.handleAsync({ _, _ -> continuation.apply(this) }, executor).thenCompose { it.future })
    }
}

class TaskUtils {
    companion object {
        @JvmStatic
        fun forResult(value: Any?): PendingTask = PendingTask(CompletableFuture.completedFuture(value))

        @JvmStatic
        fun call(executor: Executor, callable: Callable<*>): PendingTask {
            return PendingTask(CompletableFuture.supplyAsync({ callable.call() }, executor))
        }

        @JvmStatic
        fun isAtLeastO(): Boolean = Build.VERSION.SDK_INT >= 26
    }
}

class InlineExecutor(@JvmField val kind: Int) : Executor {
    override fun execute(command: Runnable) {
        // Runs the command on the calling thread, so a continuation given this executor runs on
        // whichever thread completes the earlier future.
        command.run()
    }
}

class ServiceBinder(context: Context) : ServiceConnection {
    @JvmField
    val context: Context = context.applicationContext

    @JvmField
    val queue = ArrayDeque<Pair<Intent, PendingTask>>()

    @JvmField
    var service: android.os.Messenger? = null

    @JvmField
    var binding = false

    @Synchronized
    fun sendIntent(intent: Intent): PendingTask {
        val task = PendingTask()
        queue.add(Pair(intent, task))
        if (service == null && !binding) {
            val bindIntent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
            // binding stays true only if bindService accepted and no connection arrived during the
            // call. If the bind is refused, the flush below fails every queued task.
            binding = context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE) && service == null
        }
        if (!binding) {
            flushQueue()
        }
        return task
    }

    /** Hands each queued intent to the service; without one (binding failed) its task fails. */
    @Synchronized
    fun flushQueue() {
        while (queue.isNotEmpty()) {
            val (intent, task) = queue.poll()
            try {
                (service ?: throw IllegalStateException("binding to the service failed")).send(Message.obtain().apply { obj = intent })
                task.future.complete(null)
            } catch (e: Exception) {
                task.future.completeExceptionally(e)
            }
        }
    }

    @Synchronized
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        binding = false
        service = android.os.Messenger(binder)
        flushQueue()
    }

    @Synchronized
    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }
}

class SharedState {
    companion object {
        @JvmField
        val wakeLockSync = Any()

        @JvmStatic
        lateinit var wakeLock: PowerManager.WakeLock

        @JvmStatic
        fun initWakeLock(context: Context) {
            if (!::wakeLock.isInitialized) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:com.google.firebase.iid.WakeLockHolder")
                // The lock is reference counted, so each acquire must be matched by one release
                // before it lets go.
                wakeLock.setReferenceCounted(true)
            }
        }

        @JvmStatic
        fun checkState(expression: Boolean) = check(expression)
    }
}

class CompletionCallback(@JvmField val kind: Int, @JvmField val intent: Intent) : Consumer<PendingTask> {
    override fun accept(task: PendingTask) {
        synchronized(SharedState.wakeLockSync) {
            // The flag is read and cleared under the lock, so the wake lock is released at most
            // once per intent even if this callback runs twice.
            if (intent.getBooleanExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", false)) {
                intent.putExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", false)
                SharedState.wakeLock.release()
            }
        }
    }
}

/** -1 started, 404 no such service, 401 SecurityException, 402 IllegalStateException. */
class ServiceStartCall(@JvmField val context: Context, @JvmField val intent: Intent) : Callable<Int> {
    override fun call(): Int {
        intent.setAction("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        return try {
            // startService gives null when no service matches the intent, hence 404.
            if (context.startService(intent) == null) 404 else -1
        } catch (e: SecurityException) {
            401
        } catch (e: IllegalStateException) {
            402
        }
    }
}

class ServiceStartFallback(
    @JvmField val context: Context,
    @JvmField val intent: Intent,
    @JvmField val foreground: Boolean
) : Function<PendingTask, PendingTask> {
    override fun apply(task: PendingTask): PendingTask {
        // Only a 402 on API 26 or later takes the bound path. Its outcome becomes 403 even when
        // the delivery failed, because the continuation ignores it. Codes such as 404 or -1 pass
        // through as the same task.
        if (!TaskUtils.isAtLeastO() || task.result != 402) {
            return task
        }
        return KeyStoreHub.bindAndHandleIntent(context, intent, foreground).continueWith(InlineExecutor(1)) { 403 }
    }
}

/** Merged: kind 25 is the continuation of a bound delivery; with an extension class name it loads that extractor. */
class MultiCallback(@JvmField val kind: Int, @JvmField val extensionClassName: String? = null) : Function<PendingTask, Any?> {
    companion object {
        @JvmStatic
        fun fail() {
            throw IllegalStateException("the values can not be updated")
        }
    }

    override fun apply(task: PendingTask): Any? = -1

    fun loadConstructor(): Constructor<out Extractor> {
        // Needs a class that extends Extractor and has a public constructor taking an int.
        // Otherwise forName, asSubclass or getConstructor throws, and a null name fails at !!.
        return Class.forName(extensionClassName!!).asSubclass(Extractor::class.java).getConstructor(Int::class.javaPrimitiveType)
    }
}
