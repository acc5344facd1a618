/*
 * Provides one class whose behaviour is chosen by `kind`: the constructor used stores a kind
 * number and puts different objects in `primary` and `secondary`. Each method casts those two
 * fields to the types it expects, so it only works on an instance built by the matching
 * constructor. The roles include an RSA key pair in the Android keystore that wraps and unwraps
 * AES keys, decoding and encoding channel messages, forwarding key events, filtering parsed
 * manifests, assembling playback renderers and checking audio offload. Other roles hold a
 * cross-process file lock, send intents to a service, and chain flow collection.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import io.flutter.view.FlutterCallbackInformation
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Constructor
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.MGF1ParameterSpec
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.security.auth.x500.X500Principal
import kotlin.coroutines.coroutineContext

/**
 * Casts in every method are unchecked, so calling a method on an instance built for another kind
 * throws ClassCastException at the first cast.
 */
class KeyStoreHub : BinaryMessageListener, MessageReply, DataSourceFactory, PlaylistParserFactory, ManifestParser,
    ValueFlow, KeyWrapper, KeyResponder, MethodCallListener, ResultListener {
    /**
     * Only toString and collect branch on this value; every other method relies on the caller
     * having used the constructor that fills the fields it reads.
     */
    @JvmField
    var kind: Int = 0
    /**
     * The meaning of primary and secondary differs per kind; the constructors below record which
     * object goes where.
     */
    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * Builds kind 27: primary is the context and secondary is the keystore alias formed from the
     * package name, a fixed suffix and aliasSource's suffix. A new RSA pair is generated only when
     * the key or its certificate is missing under that alias, so an existing pair is reused by
     * later instances.
     */
    constructor(context: Context, aliasSource: KeyAliasSource) {
        kind = 27
        primary = context
        val alias = context.packageName + ".FlutterSecureStoragePluginKeyOAEP" + aliasSource.aliasSuffix()
        secondary = alias
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The AndroidKeyStore must be loaded, with no input stream, before any entry can be read.
        keyStore.load(null)
        val key = keyStore.getKey(alias, null)
        val cert = keyStore.getCertificate(alias)
        if (key == null || cert == null) {
            // the key pair is generated under the English locale, the previous one is restored afterwards
            val default = Locale.getDefault()
            try {
                applyLocale(Locale.ENGLISH)
                val startCal = Calendar.getInstance()
                val endCal = Calendar.getInstance()
                // The certificate is valid from now until 25 years ahead; a key created in year N
                // expires in year N+25.
                endCal.add(Calendar.YEAR, 25)
                val kpGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
                )
                kpGenerator.initialize(buildKeySpec(startCal, endCal))
                // The returned pair is discarded because the keystore keeps it under the alias;
                // wrapKey and unwrapKey look it up again by that alias.
                kpGenerator.generateKeyPair()
            } finally {
                // Runs even when generation throws, so the process default locale never stays
                // English.
                applyLocale(default)
            }
        }
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * The order is crossed: first goes to secondary and second to primary. onMessage builds kind 4
     * with the receiving hub first and the reply callback second, which is the layout sendReply
     * reads.
     */
    constructor(first: Any?, second: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        secondary = first
        primary = second
    }

    /**
     * Kind 1 keeps the name and resolver; the codec argument is not stored.
     */
    constructor(name: String?, resolver: Resolver?, codec: JsonCodec?) {
        kind = 1
        secondary = name
        primary = resolver
    }

    /**
     * Kind 26 is the layout handleKeyEvent reads: a fresh character combiner in secondary and the
     * event sender in primary.
     */
    constructor(sender: EventChannelHolder) {
        kind = 26
        secondary = KeyCharacterCombiner()
        primary = sender
    }

    /**
     * Kind 28 keeps the callback in secondary; handleMethodCall returns primary, which starts as
     * an empty map.
     */
    constructor(callback: ChannelCallback) {
        kind = 28
        secondary = callback
        primary = HashMap<Any?, Any?>()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // Kind 15 is the layout encode uses; the data stream writes into the byte buffer held
            // in primary.
            15 -> {
                val stream = ByteArrayOutputStream(512)
                primary = stream
                secondary = DataOutputStream(stream)
            }
            // Kind 16 starts with empty values, which updateValues replaces.
            16 -> {
                primary = HashMap<Any?, Any?>()
                secondary = KeyedValues.EMPTY
            }
            // Kind 25 leaves secondary null so snapshot builds its copy on first call.
            25 -> primary = HashMap<Any?, Any?>()
            else -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Stores both objects as given; acquireFileLock uses kind 7 with channel and lock,
     * createParser and createParserFor use kind 18 with a parser and a key list.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        primary = first
        secondary = second
    }

    constructor(context: Context?, kind: Int) {
        this.kind = kind
        when (kind) {
            // Kind 10 leaves secondary null, so getOffloadSupport queries the variable rate
            // capability on its first call; primary is null when context is null.
            10 -> primary = context?.applicationContext
            11 -> {
                // same as the (Context, HttpDataSourceFactory) constructor
                primary = context!!.applicationContext
                secondary = HttpDataSourceFactory(0)
            }
            // Kind 13 is the layout createRenderers reads.
            13 -> {
                primary = context
                secondary = CodecSelector(context)
            }
            else -> {
                primary = context
                secondary = InlineExecutor(1)
            }
        }
    }

    /**
     * Kind 29 creates the localization channel with the JSON codec and registers this instance,
     * wrapped in a kind 15 adapter, as its handler.
     */
    constructor(messenger: Messenger) {
        kind = 29
        val channel = NamedChannel(messenger, "flutter/localization", JsonCodec.INSTANCE)
        primary = channel
        channel.setHandler(CallHandlerAdapter(15, this))
    }

    constructor(context: Context, factory: HttpDataSourceFactory) {
        kind = 11
        primary = context.applicationContext
        secondary = factory
    }

    constructor(cryptoInfo: MediaCodec.CryptoInfo) {
        // Kind 8 keeps the crypto info with a zeroed pattern object created up front.
        kind = 8
        primary = cryptoInfo
        secondary = MediaCodec.CryptoInfo.Pattern(0, 0)
    }

    constructor(owner: ResourceOwner) {
        kind = 14
        secondary = owner
    }

    /**
     * Kind 9 keeps the bundle path and callback information for toString; the asset manager is not
     * stored.
     */
    constructor(assets: AssetManager, bundlePath: String?, callbackInformation: FlutterCallbackInformation) {
        kind = 9
        primary = bundlePath
        secondary = callbackInformation
    }

    /**
     * Kind 12 is the layout createExtractor reads; the flag starts false, meaning the class lookup
     * has not failed yet.
     */
    constructor(loader: MultiCallback) {
        kind = 12
        primary = loader
        secondary = AtomicBoolean(false)
    }

    companion object {
        @JvmField
        var sharedInstance: ServiceBinder? = null

        @JvmField
        val instanceLock: Any = Any()

        @JvmStatic
        fun updateValues(hub: KeyStoreHub, values: KeyedValues) {
            for (entry in HashMap(hub.primary as HashMap<Any?, Any?>).entries) {
                if (entry.key == null) {
                    val keys = entry.value as List<*>
                    // entries without a key require the retained values to stay the same
                    if (retainKeys(values, keys) != retainKeys(hub.secondary as KeyedValues, keys)) {
                        throw NullPointerException()
                    }
                    continue
                }
                MultiCallback.fail()
                return
            }
            hub.secondary = values
        }

        @JvmStatic
        fun acquireFileLock(applicationContext: Context): KeyStoreHub? {
            var channel: FileChannel? = null
            var lock: FileLock? = null
            try {
                val lockFile = File(applicationContext.filesDir, "generatefid.lock")
                channel = RandomAccessFile(lockFile, "rw").channel
                lock = channel.lock()
                return KeyStoreHub(7, channel, lock)
            } catch (e: IOException) {
                Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
            } catch (e: Error) {
                Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
            } catch (e: OverlappingFileLockException) {
                Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
            }
            // Reached only on failure; releases whatever was opened before the error, ignoring
            // errors while doing so.
            if (lock != null) {
                try {
                    lock.release()
                } catch (ignored: IOException) {
                }
            }
            if (channel != null) {
                try {
                    channel.close()
                } catch (ignored: IOException) {
                }
            }
            return null
        }

        @JvmStatic
        fun bindAndHandleIntent(context: Context, intent: Intent, wakeful: Boolean): PendingTask {
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                Log.d("FirebaseMessaging", "Binding to service")
            }
            // The lock makes concurrent first calls share one binder instead of each creating one.
            val binder = synchronized(instanceLock) {
                if (sharedInstance == null) {
                    sharedInstance = ServiceBinder(context)
                }
                sharedInstance!!
            }
            if (wakeful) {
                if (MessageChannelHub.getInstance().hasWakeLockPermission(context)) {
                    synchronized(SharedState.wakeLockSync) {
                        SharedState.initWakeLock(context)
                        val alreadyWakeful = intent.getBooleanExtra(
                            "com.google.firebase.iid.WakeLockHolder.wakefulintent",
                            false
                        )
                        intent.putExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", true)
                        if (!alreadyWakeful) {
                            SharedState.wakeLock.acquire()
                        }
                        binder.sendIntent(intent).addCompletionListener(CompletionCallback(1, intent))
                    }
                } else {
                    // Without the permission the intent is still sent, but with no wake lock and
                    // no completion listener.
                    binder.sendIntent(intent)
                }
                return TaskUtils.forResult(-1)
            }
            return binder.sendIntent(intent).continueWith(InlineExecutor(1), MultiCallback(25))
        }

        @JvmStatic
        fun retainKeys(source: KeyedValues, keys: List<*>): KeyedValues {
            val all = source.data
            val mapCopy = HashMap(all)
            val setCopy = HashSet<Any?>(keys)
            for (key in all.keys) {
                if (!setCopy.contains(key)) {
                    mapCopy.remove(key)
                }
            }
            return KeyedValues(mapCopy)
        }
    }

    /**
     * Sets the process-wide default locale, so other threads see it until it is restored. It also
     * changes the locale on the configuration object taken from the context's resources.
     */
    fun applyLocale(locale: Locale) {
        Locale.setDefault(locale)
        val context = primary as Context
        val configuration: Configuration = context.resources.configuration
        configuration.setLocale(locale)
        context.createConfigurationContext(configuration)
    }

    /**
     * primary holds track types and secondary holds buffers at matching indices; types [1, 2] with
     * type 2 returns buffer 1. An unmatched type logs a warning and returns a sink that drops
     * samples.
     */
    fun trackFor(type: Int): TrackSink {
        val types = primary as IntArray
        for (i in types.indices) {
            if (type == types[i]) {
                return (secondary as Array<SampleBuffer>)[i]
            }
        }
        CommonUtils.logWarning("BaseMediaChunkOutput", "Unmatched track of type: $type")
        return DiscardingSink()
    }

    /**
     * Here secondary is the channel, whose third field is its codec and first field its name, and
     * primary is the handler. The decoded message goes to the handler with a kind 4 reply hub. A
     * RuntimeException from decoding or handling is logged and answered with null, so the sender
     * still gets a reply.
     */
    override fun onMessage(message: ByteBuffer?, reply: BinaryReplyCallback) {
        val channel = secondary as MessageChannelHub
        try {
            (primary as MessageHandler).handleMessage(
                (channel.third as ChannelCodec).decodeMessage(message),
                KeyStoreHub(this, reply, 4, false)
            )
        } catch (ex: RuntimeException) {
            Log.e("BasicMessageChannel#" + channel.first, "Failed to handle message", ex)
            reply.reply(null)
        }
    }

    /**
     * Used on the kind 4 reply hub: secondary is the receiving hub, whose channel codec encodes
     * the reply before it is handed to the callback in primary.
     */
    override fun sendReply(reply: Any?) {
        (primary as BinaryReplyCallback).reply(
            (((secondary as KeyStoreHub).secondary as MessageChannelHub).third as ChannelCodec).encodeMessage(reply)
        )
    }

    @Throws(Exception::class)
    override fun wrapKey(key: Key): ByteArray {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val alias = secondary as String?
        val cert = keyStore.getCertificate(alias)
            ?: throw Exception("No certificate found under alias: $alias")
        val publicKey = cert.publicKey
            ?: throw Exception("No key found under alias: $alias")
        val cipher = Cipher.getInstance(
            "RSA/ECB/OAEPPadding",
            "AndroidKeyStoreBCWorkaround"
        )
        // These parameters must match those in unwrapKey, or unwrapping the produced bytes fails.
        val spec = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )
        cipher.init(Cipher.WRAP_MODE, publicKey, spec)
        return cipher.wrap(key)
    }

    override fun onResult(result: Any?) {
        // Reads all values once. On failure, shouldRetry decides for the "readAll" operation
        // whether to try once more. So there are at most two reads, and the callback gets either
        // the result or the error from the last attempt.
        val data = result as StorageData
        val storage = secondary as StorageAccess
        val callback = primary as ChannelCallback
        try {
            callback.onResult(StorageAccess.readValues(storage, data))
        } catch (e: Exception) {
            if (StorageAccess.shouldRetry(storage, "readAll", null, e)) {
                try {
                    callback.onResult(StorageAccess.readValues(storage, data))
                } catch (e2: Exception) {
                    callback.onError(e2)
                }
            } else {
                callback.onError(e)
            }
        }
    }

    override fun getCipher(context: Context?): Cipher? {
        return null
    }

    /**
     * Actions other than down and up are reported unhandled at once without sending anything. Both
     * down and up events pass through the combiner, and its result becomes the "character" field.
     * plainCodePoint is the character with no meta state applied.
     */
    override fun handleKeyEvent(keyEvent: KeyEvent, callback: KeyHandledCallback) {
        val action = keyEvent.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onKeyHandled(false)
            return
        }
        val c = (secondary as KeyCharacterCombiner).combine(keyEvent.unicodeChar)
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val sender = primary as EventChannelHolder
        val channel = sender.primary as MessageChannelHub
        val message = hashMapOf(
            "type" to if (isKeyUp) "keyup" else "keydown",
            "keymap" to "android",
            "flags" to keyEvent.flags,
            "plainCodePoint" to keyEvent.getUnicodeChar(0),
            "codePoint" to keyEvent.unicodeChar,
            "keyCode" to keyEvent.keyCode,
            "scanCode" to keyEvent.scanCode,
            "metaState" to keyEvent.metaState,
            "character" to c.toString(),
            "source" to keyEvent.source,
            "deviceId" to keyEvent.deviceId,
            "repeatCount" to keyEvent.repeatCount
        )
        // The framework's reply reaches callback through the two nested adapters.
        channel.send(message, ReplyAdapter(19, ReplyAdapter(18, callback)))
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, input: ManifestInput): Any {
        val manifest = (primary as ManifestParser).parse(uri, input) as FilterableManifest
        val keys = secondary as List<*>?
        if (keys != null && !keys.isEmpty()) {
            return manifest.copy(keys)
        }
        return manifest
    }

    @Throws(Exception::class)
    override fun unwrapKey(keyBytes: ByteArray): Key {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val alias = secondary as String?
        val key = keyStore.getKey(alias, null)
            ?: throw Exception("No key found under alias: $alias")

        if (key is PrivateKey) {
            val cipher = Cipher.getInstance(
                "RSA/ECB/OAEPPadding",
                "AndroidKeyStoreBCWorkaround"
            )
            val spec = OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT
            )
            cipher.init(Cipher.UNWRAP_MODE, key, spec)
            return cipher.unwrap(
                keyBytes,
                "AES",
                Cipher.SECRET_KEY
            )
        }
        throw Exception("Not an instance of a PrivateKey")
    }

    /**
     * Kind 11: each call creates a new HTTP data source from the factory and wraps it with the
     * application context.
     */
    override fun createDataSource(): DataSourceHandle {
        return ContextDataSource(primary as Context?, (secondary as HttpDataSourceFactory).createDataSource())
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun deleteKeyEntry() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        keyStore.deleteEntry(secondary as String?)
    }

    override fun handleMethodCall(call: MethodInvocation, result: MethodResult) {
        // When the callback holds no responder array, the current primary map is returned for any
        // method. Otherwise only getKeyboardState is answered.
        val manager = (secondary as ChannelCallback).primary as ArrayHolder?
        if (manager == null) {
            result.success(primary)
            return
        }
        if (call.method != "getKeyboardState") {
            result.notImplemented()
            return
        }
        try {
            // Collections.unmodifiableMap gives a read-only view, so later changes in the first
            // responder's pressed keys still show through.
            primary = Collections.unmodifiableMap(
                ((manager.items as Array<KeyResponder>)[0] as EmbedderKeyResponder).pressedKeys
            )
        } catch (e: IllegalStateException) {
            result.error("error", e.message, null)
        }
        result.success(primary)
    }

    override fun onError(e: Exception) {
        (primary as ChannelCallback).onError(e)
    }

    /**
     * Wraps the delegate's parser in a kind 18 hub carrying the same key list, so its parse
     * applies the same filtering; createParser does the same.
     */
    override fun createParserFor(playlist: VariantPlaylist, previous: PlaylistSnapshot?): ManifestParser {
        return KeyStoreHub(18, (primary as PlaylistParserFactory).createParserFor(playlist, previous), secondary as List<*>?)
    }

    fun clear() {
        primary = null
        secondary = null
    }

    override fun createParser(): ManifestParser {
        return KeyStoreHub(18, (primary as PlaylistParserFactory).createParser(), secondary as List<*>?)
    }

    /**
     * Kind 13. Builds, in order, video, audio, text, two metadata, motion and picture renderers.
     * The video builder gets a 5000 ms joining time and a 50 dropped frame limit, and its checks
     * require that it was not built before and that handler and listener are both set or both
     * null.
     */
    fun createRenderers(
        eventHandler: Handler,
        videoListener: RendererListener,
        audioListener: RendererListener,
        textOutput: RendererListener,
        metadataOutput: RendererListener
    ): Array<PlaybackRenderer> {
        val renderers = ArrayList<PlaybackRenderer>()
        val context = primary as Context?
        val videoBuilder = VideoRendererBuilder(context)
        val selector = secondary as CodecSelector
        videoBuilder.selector = selector
        videoBuilder.joiningTimeMs = 5000L
        videoBuilder.handler = eventHandler
        videoBuilder.listener = videoListener
        videoBuilder.maxDroppedFrames = 50
        SharedState.checkState(!videoBuilder.built)
        SharedState.checkState(
            videoBuilder.handler == null && videoBuilder.listener == null ||
                videoBuilder.handler != null && videoBuilder.listener != null
        )
        videoBuilder.built = true
        renderers.add(VideoTrackRenderer(videoBuilder))

        val audioBuilder = AudioSinkBuilder(context)
        SharedState.checkState(!audioBuilder.built)
        audioBuilder.built = true
        // The audio builder gets an empty processor chain when none was supplied.
        if (audioBuilder.processorChain == null) {
            audioBuilder.processorChain = ArrayHolder(arrayOf<AudioStage>())
        }
        val outputProvider = audioBuilder.outputProvider
        val offloadProvider = audioBuilder.offloadProvider
        // Without an output provider, one is built from a channel hub whose offload provider
        // defaults to a kind 10 hub. When an output provider was supplied, offload provider and
        // defaults must both still be null.
        if (outputProvider == null) {
            if (offloadProvider == null) {
                audioBuilder.offloadProvider = KeyStoreHub(context, 10)
            }
            if (audioBuilder.defaults == null) {
                audioBuilder.defaults = AudioDefaults.DEFAULT
            }
            val hub = MessageChannelHub(context)
            // The builder's config is passed on only when there is no context.
            val config = if (context != null) null else audioBuilder.config
            val hubContext = hub.first as Context?
            if (hubContext == null) {
                hub.fourth = config
            }
            hub.second = audioBuilder.offloadProvider
            val hubOffloadProvider = hub.second as KeyStoreHub?
            hub.third = audioBuilder.defaults
            // If the offload provider ends up null, a kind 10 hub built from the channel hub's
            // context is used.
            if (hubOffloadProvider == null) {
                hub.second = KeyStoreHub(hubContext, 10)
            }
            audioBuilder.outputProvider = AudioOutputProvider(hub)
        } else {
            SharedState.checkState(offloadProvider == null)
            SharedState.checkState(audioBuilder.defaults == null)
        }
        val audioOutput = DefaultAudioOutput(audioBuilder)
        renderers.add(SoundRenderer(context, selector, eventHandler, audioListener, audioOutput))
        // The text and metadata renderers run on the looper of the event handler.
        val looper = eventHandler.looper
        renderers.add(SubtitleRenderer(textOutput, looper))
        renderers.add(MetadataOutputRenderer(metadataOutput, looper))
        renderers.add(MetadataOutputRenderer(metadataOutput, looper))
        renderers.add(MotionRenderer())
        renderers.add(PictureRenderer(EventChannelHolder(context)))
        return renderers.toTypedArray()
    }

    fun encode(message: EventRecord): ByteArray {
        // Kind 15. Layout: scheme bytes, a zero byte, value bytes, a zero byte, 8-byte duration,
        // 8-byte id, then the message data. writeBytes keeps only the low byte of each char.
        // Scheme "ab" and value "c" give 2+1+1+1+8+8 = 21 bytes before the data.
        val output = secondary as DataOutputStream
        val buffer = primary as ByteArrayOutputStream
        // The buffer is reused between calls, so it is emptied first; toByteArray returns a
        // separate array.
        buffer.reset()
        try {
            output.writeBytes(message.schemeIdUri)
            output.writeByte(0)
            output.writeBytes(message.value)
            output.writeByte(0)
            output.writeLong(message.durationMs)
            output.writeLong(message.id)
            output.write(message.messageData)
            output.flush()
            return buffer.toByteArray()
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    fun getOffloadSupport(format: MediaFormatInfo, attributes: AudioAttrs): OffloadSupport {
        // Kind 10. Offload is unsupported below API 29, for an unknown sample rate (-1), an
        // invalid or too new encoding, an invalid channel mask, a format the builder rejects, or
        // when the platform reports no support.
        val sampleRate = format.sampleRate
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 29 && sampleRate != -1) {
            val context = primary as Context?
            val cached = secondary as Boolean?
            val variableRateSupported: Boolean
            if (cached != null) {
                variableRateSupported = cached
            } else {
                // the variable rate capability is queried once and cached
                if (context != null) {
                    val parameters = CommonUtils.getAudioManager(context).getParameters("offloadVariableRateSupported")
                    // The capability counts as present only when the platform's answer is exactly
                    // "offloadVariableRateSupported=1"; with no context, false is cached.
                    secondary = parameters == "offloadVariableRateSupported=1"
                } else {
                    secondary = false
                }
                variableRateSupported = secondary as Boolean
            }
            val encoding = MimeUtil.getEncoding(format.sampleMimeType, format.codecs)
            if (encoding != AudioFormat.ENCODING_INVALID && sdk >= PlatformUtil.minSdkForEncoding(encoding)) {
                val channelMask = PlatformUtil.channelMaskFor(format.channelCount)
                if (channelMask == AudioFormat.CHANNEL_INVALID) {
                    return OffloadSupport.UNSUPPORTED
                }
                val audioFormat: AudioFormat
                try {
                    audioFormat = AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .setEncoding(encoding)
                        .build()
                } catch (e: IllegalArgumentException) {
                    return OffloadSupport.UNSUPPORTED
                }
                // From API 31 the detailed query is used; gapless support is reported only above
                // API 32 and only for the gapless result.
                if (sdk >= 31) {
                    val playbackOffloadSupport =
                        AudioManager.getPlaybackOffloadSupport(audioFormat, attributes.getPlatformAttributes())
                    if (playbackOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_NOT_SUPPORTED) {
                        return OffloadSupport.UNSUPPORTED
                    }
                    val builder = OffloadSupportBuilder()
                    val gaplessSupported =
                        sdk > 32 && playbackOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED
                    builder.formatSupported = true
                    builder.gaplessSupported = gaplessSupported
                    builder.speedChangeSupported = variableRateSupported
                    return builder.build()
                }
                // On API 29 and 30 only a yes or no answer is available, so gapless support keeps
                // the builder's default.
                if (!AudioManager.isOffloadedPlaybackSupported(audioFormat, attributes.getPlatformAttributes())) {
                    return OffloadSupport.UNSUPPORTED
                }
                val builder = OffloadSupportBuilder()
                builder.formatSupported = true
                builder.speedChangeSupported = variableRateSupported
                return builder.build()
            }
            return OffloadSupport.UNSUPPORTED
        }
        return OffloadSupport.UNSUPPORTED
    }

    override fun toString(): String {
        // Kind 9 prints the bundle path, library path and function name, as in "DartCallback(
        // bundle path: p, library path: l, function: f )"; other kinds use the default.
        when (kind) {
            9 -> {
                val builder = StringBuilder("DartCallback( bundle path: ").append(primary as String?)
                    .append(", library path: ")
                val callbackInformation = secondary as FlutterCallbackInformation
                return builder.append(callbackInformation.callbackLibraryPath).append(", function: ")
                    .append(callbackInformation.callbackName).append(" )").toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Kind 12. While the flag is false, each call loads the constructor under the flag's lock. A
     * ClassNotFoundException sets the flag, and from then on every call returns null without
     * looking again. Other load errors throw RuntimeException without setting the flag, so a later
     * call tries again.
     */
    fun createExtractor(vararg args: Any?): Extractor? {
        val unavailable = secondary as AtomicBoolean
        // a missing extension class is remembered so it is not looked up again
        val constructor: Constructor<*>? = synchronized(unavailable) {
            if (!unavailable.get()) {
                try {
                    (primary as MultiCallback).loadConstructor()
                } catch (e: ClassNotFoundException) {
                    unavailable.set(true)
                    null
                } catch (e: Exception) {
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                null
            }
        }
        if (constructor == null) {
            return null
        }
        try {
            // args are passed straight to the loaded constructor, and any failure becomes an
            // IllegalStateException.
            return constructor.newInstance(*args) as Extractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    override suspend fun collect(sink: FlowSink) {
        // Kind 20 runs the action in primary on a wrapper sink, releases the wrapper even if the
        // action throws, then collects the flow in secondary into the original sink.
        when (kind) {
            20 -> {
                // the start action runs on a guarded sink before the upstream flow is collected
                val safeSink = SafeSink(sink, coroutineContext)
                try {
                    (primary as SinkAction).perform(safeSink)
                } finally {
                    safeSink.release()
                }
                (secondary as ValueFlow).collect(sink)
            }
            21 -> {
                (primary as KeyStoreHub).collect(ChainedSink(ValueHolder(), sink, secondary as SinkTransform))
            }
            else -> {
                // Other kinds collect primary through a sink that checks each value with the
                // predicate in secondary.
                val stopSink = StopAwareSink(secondary as SinkPredicate, sink)
                try {
                    (primary as KeyStoreHub).collect(stopSink)
                } catch (e: AbortException) {
                    // only an abort raised by this sink ends the collection quietly
                    if (e.owner !== stopSink) {
                        throw e
                    }
                    // After a quiet stop, the coroutine context is still checked with
                    // CommonUtils.ensureActive.
                    CommonUtils.ensureActive(coroutineContext)
                }
            }
        }
    }

    @Synchronized
    fun snapshot(): Map<*, *> {
        if (secondary == null) {
            secondary = Collections.unmodifiableMap(HashMap(primary as HashMap<Any?, Any?>))
        }
        return secondary as Map<*, *>
    }

    /**
     * Describes the RSA pair the keystore constructor generates: encrypt and decrypt purposes, ECB
     * with OAEP padding, a SHA-256 digest, subject CN set to the alias, serial number 1 and the
     * given validity window.
     */
    fun buildKeySpec(startCal: Calendar, endCal: Calendar): KeyGenParameterSpec {
        val alias = secondary as String
        return KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setCertificateSubject(X500Principal("CN=$alias"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setCertificateSerialNumber(BigInteger.ONE)
            .setCertificateNotBefore(startCal.time)
            .setCertificateNotAfter(endCal.time)
            .build()
    }

    fun process(intent: Intent): PendingTask {
        // A Base64 payload is decoded into the "rawData" byte array extra and the encoded extra is
        // removed before dispatch.
        val rawData = intent.getStringExtra("gcm.rawData64")
        var isForeground = false
        if (rawData != null) {
            intent.putExtra("rawData", Base64.decode(rawData, Base64.DEFAULT))
            intent.removeExtra("gcm.rawData64")
        }
        val context = primary as Context
        val executor = secondary as InlineExecutor
        // Binding is used from Android O when the app targets API 26 or higher and the intent is
        // not a foreground broadcast; isForeground is then false, so bindAndHandleIntent is always
        // called non-wakeful here.
        val bindToService = TaskUtils.isAtLeastO() && context.applicationInfo.targetSdkVersion >= 26
        if ((intent.flags and Intent.FLAG_RECEIVER_FOREGROUND) != 0) {
            isForeground = true
        }
        if (bindToService && !isForeground) {
            return bindAndHandleIntent(context, intent, isForeground)
        }
        // Otherwise it starts the service on the inline executor, and the fallback continuation
        // receives the foreground flag.
        return TaskUtils.call(executor, ServiceStartCall(context, intent))
            .continueWithTask(executor, ServiceStartFallback(context, intent, isForeground))
    }

    /**
     * Kind 7 from acquireFileLock: releases the lock before closing its channel; an IOException is
     * logged and not rethrown.
     */
    fun release() {
        try {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }
}
