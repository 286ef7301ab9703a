/*
 * Packs many unrelated small callbacks into one class: the kind chosen at construction decides
 * what target holds, and each method casts target to the one type it needs. A method called on a
 * bridge built for another kind therefore fails with a ClassCastException. The roles are ground
 * overlay option setters, menu callbacks, measurement event logging and cached link bookkeeping, a
 * Gson object constructor, an ASN.1 length and byte writer, a settings file reader, and channel
 * reply adapters. The secondary constructors and companion factories fix the kind and target
 * pairs, and instances share nothing beyond what target refers to.
 */
package app.bridge

import adapters.ForwardingListener

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.K
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.E0_2
import androidx.appcompat.widget.Toolbar

import asn1.EncodableValue
import asn1.EncodingStream

import callbacks.CallbackUtils

import channels.EventChannelBinding

import checks.Conditions

import codecs.EventCodec

import collectors.TransformCollector

import com.dexterous.flutterlocalnotifications.i_2
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Task
import com.google.gson.e_2
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator

import errors.ChannelError

import events.QueuingEventSink
import events.SinkStreamHandler

import failures.OperationException

import handlers.StreamHandlerAdapter

import io.flutter.plugin.editing.a_2

import ioutil.Streams

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import listeners.FailureListener

import mapmodel.ImageDescriptor

import mapsink.GroundOverlaySink

import measurement.ConfigFlags
import measurement.ConsentSettings
import measurement.ConsentValue
import measurement.EventLogger
import measurement.LogBridge
import measurement.MeasurementRuntime
import measurement.MeasurementService
import measurement.TaskRunnable

import media.TimedEntry

import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel
import menu.OpenMenu

import messaging.Messenger
import messaging.MethodReply

import org.json.JSONObject

import results.ResultListener

import storage.FileStorage

import support.Holder

import tasks.CompletionListener
import tasks.PendingTask

/**
 * One implementation shared by many small callbacks: [kind] selects the behaviour
 * and [target] holds the object the callback works on.
 */
class TaggedBridge(@JvmField val kind: Int, @JvmField val target: Any?) :
    MenuCallback, GroundOverlaySink, i_2, ObjectConstructor<Any>,
    FailureListener, Flow<Any?>, ResultListener, a_2, CompletionListener, E0_2 {

    /**
     * Kind 7 wraps a log bridge; log() reaches the runtime's log through its host.
     */
    constructor(bridge: LogBridge) : this(7, bridge)

    /**
     * Kind 8 makes logEvent take the client-side branch, which only accepts an empty app id.
     */
    constructor(logger: EventLogger) : this(8, logger)

    /**
     * Kind 9 makes logEvent take the service branch, which needs a non-empty app id to schedule
     * work.
     */
    constructor(service: MeasurementService) : this(9, service)

    /**
     * Builds its own target from the kind alone, so callers of these kinds never supply one.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            // Kind 18 nests a bridge of kind 19, so its target is itself a bridge whose target is
            // a PendingTask.
            18 -> TaggedBridge(19)
            19 -> PendingTask()
            21 -> Holder(11)
            27 -> LinkedHashMap<Any?, Any?>()
            28 -> AtomicInteger(0)
            else -> {
                // Every kind not listed above gets fresh overlay options, so the overlay setters
                // below always have an object to fill.
                val options = GroundOverlayOptions()
                // Per the setters below, these defaults mean visible, fully opaque (transparency
                // 0), anchored at the centre (0.5, 0.5) and not clickable.
                options.h = true
                options.i = 0.0f
                options.j = 0.5f
                options.k = 0.5f
                options.l = false
                options
            }
        }
    )

    /**
     * Kind 25 targets a settings JSON file inside the storage's files directory;
     * readCachedSettings reads it back.
     */
    constructor(store: FileStorage) : this(25, File(store.filesDir as File, "com.crashlytics.settings.json"))

    /**
     * Routing depends on kind rather than on the target's type, so only kinds 8 and 9 may call
     * this.
     */
    fun logEvent(appId: String?, name: String?, params: Bundle?) {
        when (kind) {
            // The client side rejects any non-empty app id and logs the event under the fixed name
            // "_err" with origin "auto", dropping the name argument.
            8 -> {
                val empty = TextUtils.isEmpty(appId)
                val logger = target as EventLogger
                if (!empty) {
                    throw IllegalStateException("Unexpected call on client side")
                }
                logger.logEventInternal("auto", "_err", params)
                return
            }
            else -> {
                val empty = TextUtils.isEmpty(appId)
                val service = target as MeasurementService
                // With no app id the event is not delivered; its name is only written to the error
                // log, and nothing happens if the runtime is null.
                if (empty) {
                    val runtime = service.runtime
                    if (runtime != null) {
                        val log = runtime.log
                        MeasurementRuntime.requireInitialized(log)
                        log.error.logArg(name, "AppId not known when logging event")
                    }
                } else {
                    // Delivery is deferred to the worker thread, where a task holding this bridge
                    // and the event data runs later.
                    service.scheduler().runOnWorker(TaskRunnable(this, appId, name, params))
                }
                return
            }
        }
    }

    /**
     * Stores a link URI built from path plus query parameters, with its creation time, for later
     * expiry checks.
     */
    fun cacheLink(params: Bundle, path: String?) {
        val runtime = target as MeasurementRuntime
        val worker = runtime.worker
        MeasurementRuntime.requireInitialized(worker)
        // Must already be on the worker thread; the check comes before any preference access.
        worker.checkOnWorkerThread()
        if (!runtime.isSuppressed()) {
            val uri: String?
            if (params.isEmpty) {
                uri = null
            } else {
                // Example: path "p" with {a=1} builds "p?a=1"; Uri.Builder encodes each key and
                // value.
                val builder = Uri.Builder()
                builder.path(path)
                for (key in params.keySet()) {
                    builder.appendQueryParameter(key, params.getString(key))
                }
                uri = builder.build().toString()
            }
            if (!TextUtils.isEmpty(uri)) {
                val prefs = runtime.prefs
                MeasurementRuntime.requireStarted(prefs)
                // URI and time are written together so hasCachedLink and isCachedLinkExpired see a
                // consistent pair.
                prefs.cachedLinkUri.set(uri)
                val currentTimeMillis = System.currentTimeMillis()
                prefs.cachedLinkTime.set(currentTimeMillis)
            }
        }
    }

    /**
     * Only a link that exists can expire: with no cached time this returns false whatever the
     * timeout.
     */
    fun isCachedLinkExpired(): Boolean {
        if (hasCachedLink()) {
            val runtime = target as MeasurementRuntime
            val currentTimeMillis = System.currentTimeMillis()
            val prefs = runtime.prefs
            MeasurementRuntime.requireStarted(prefs)
            // Age is wall-clock milliseconds since caching; e.g. cached at 1000 and checked at
            // 5000 gives 4000, expired if the configured timeout is below 4000.
            val age = currentTimeMillis - prefs.cachedLinkTime.get()
            val timeoutFlag = ConfigFlags.CACHED_LINK_TIMEOUT
            if (age > runtime.config.getLong(null, timeoutFlag)) {
                return true
            }
        }
        return false
    }

    /**
     * A stored time of 0 or less means no link is cached.
     */
    fun hasCachedLink(): Boolean {
        val prefs = (target as MeasurementRuntime).prefs
        MeasurementRuntime.requireStarted(prefs)
        return prefs.cachedLinkTime.get() > 0L
    }

    override fun setZIndex(zIndex: Float) {
        (target as GroundOverlayOptions).g = zIndex
    }

    /**
     * Each completed task counts the latch down once, whatever the task's outcome.
     */
    override fun onComplete(task: Task<*>) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Anchor is a pair of fractions of the image size, stored in the same fields the default
     * constructor sets to 0.5.
     */
    override fun setAnchor(u: Float, v: Float) {
        val options = target as GroundOverlayOptions
        options.j = u
        options.k = v
    }

    /**
     * Collection is delegated to the target flow, with every value passing through a
     * TransformCollector around the caller's collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        @Suppress("UNCHECKED_CAST")
        (target as Flow<Any?>).collect(TransformCollector(collector, 0))
    }

    /**
     * The action menu's forwarding listener leads to the owning toolbar; the toolbar's G member
     * gets the item first, and the item listener only sees it when G declines.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val listener = (target as ActionMenuView).A
        if (listener != null) {
            val toolbar = (listener as ForwardingListener).owner as Toolbar
            val handled: Boolean
            if (toolbar.G.a(item)) {
                handled = true
            } else {
                val itemListener = toolbar.I
                handled = if (itemListener != null) {
                    ((itemListener as ForwardingListener).owner as K).b.a.onMenuItemSelected(0, item)
                } else {
                    false
                }
            }
            // Returns false when no listener is attached or neither handler took the item.
            if (handled) {
                return true
            }
        }
        return false
    }

    /**
     * Called when the pointer enters an item: it cancels all pending popup callbacks, then
     * schedules work for the menu that follows the current one.
     */
    override fun e(menu: MenuModel, item: MenuEntry) {
        val popup = target as CascadingPopup
        val handler = popup.handler
        // A null token removes every pending message, including ones posted earlier for other
        // menus.
        handler.removeCallbacksAndMessages(null)
        val openMenus = popup.openMenus
        val size = openMenus.size
        var index = 0
        while (true) {
            // Reaching the end means the menu is not among the open menus, marked by -1.
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (openMenus[index] as OpenMenu).menu) {
                break
            }
            index++
        }
        // A menu that is not open schedules nothing.
        if (index == -1) {
            return
        }
        // The task receives the menu after the matched one, or null when the matched menu is last.
        index++
        val nextMenu = if (index < openMenus.size) openMenus[index] as OpenMenu else null
        val task = TaskRunnable(this, nextMenu, item, menu, 9)
        // The 200 ms delay lets a later hover event cancel the task before it runs.
        val time = SystemClock.uptimeMillis() + 200L
        // Posting with the menu as token lets k() cancel exactly this menu's pending task.
        popup.handler.postAtTime(task, menu, time)
    }

    override fun setClickable(clickable: Boolean) {
        (target as GroundOverlayOptions).l = clickable
    }

    /**
     * A null height stores -1 as the height, keeping only the width; width is required in both
     * branches and throws if null.
     */
    override fun setPosition(position: LatLng, width: Float?, height: Float?) {
        val options = target as GroundOverlayOptions
        if (height != null) {
            val widthValue: Float = width!!
            val heightValue: Float = height
            // Position and bounds are mutually exclusive; setting one after the other fails this
            // state check.
            Conditions.checkState("Position has already been set using positionFromBounds", options.e == null)
            Conditions.checkArgument("Width must be non-negative", widthValue >= 0.0f)
            Conditions.checkArgument("Height must be non-negative", heightValue >= 0.0f)
            options.b = position
            options.c = widthValue
            options.d = heightValue
            return
        }
        val widthValue: Float = width!!
        Conditions.checkState("Position has already been set using positionFromBounds", options.e == null)
        Conditions.checkArgument("Width must be non-negative", widthValue >= 0.0f)
        options.b = position
        options.c = widthValue
        options.d = -1.0f
    }

    /**
     * Only values from 0 to 1 inclusive pass; anything else throws before the field changes.
     */
    override fun setTransparency(transparency: Float) {
        val options = target as GroundOverlayOptions
        Conditions.checkArgument("Transparency must be in the range [0..1]", transparency >= 0.0f && transparency <= 1.0f)
        options.i = transparency
    }

    override fun setImage(image: ImageDescriptor) {
        (target as GroundOverlayOptions).a = image
    }

    /**
     * Drops only the callbacks posted with this menu as token, leaving those of other menus
     * pending.
     */
    override fun k(menu: MenuModel, item: MenuEntry) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * The failure value must be an OperationException; its message is passed on under the fixed
     * "Clear Failed" code.
     */
    override fun onFailure(value: Any?) {
        val error: Throwable = value as OperationException
        val channelError = ChannelError("Clear Failed", error.message)
        @Suppress("UNCHECKED_CAST")
        CallbackUtils.failWith(target as (Result<Unit>) -> Unit, channelError)
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val callback = (target as ActionMenuView).v
        if (callback != null) {
            callback.onMenuModeChange(menu)
        }
    }

    /**
     * position.toString() runs before the check and gives "null" when unset, so the message text
     * is safe to build either way.
     */
    override fun setPositionFromBounds(bounds: LatLngBounds) {
        val options = target as GroundOverlayOptions
        val position = options.b
        val text = position.toString()
        val notSet = position == null
        Conditions.checkState("Position has already been set using position: " + text, notSet)
        options.e = bounds
    }

    /**
     * Sends the granted flag back as a successful method reply.
     */
    override fun o(granted: Boolean) {
        (target as MethodReply).success(granted)
    }

    /**
     * The result value is ignored; the callback always receives success with Unit.
     */
    override fun onResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        val callback = target as (Result<Unit>) -> Unit
        callback(Result.success(Unit))
    }

    /**
     * Normalises into [0, 360): -30 gives -30 + 360 = 330, and 725 gives 5 + 360 = 365, which
     * wraps to 5.
     */
    override fun setBearing(bearing: Float) {
        (target as GroundOverlayOptions).f = (bearing % 360.0f + 360.0f) % 360.0f
    }

    /**
     * Kind 14 allocates an instance without running a constructor; every other kind builds an
     * EnumMap from a parameterized type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any {
        when (kind) {
            14 -> {
                val type = target as Class<Any>
                try {
                    // Allocation failure is rewrapped with a message naming the type and listing
                    // registration options.
                    return UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type +
                            ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
            else -> {
                val type = target as Type
                // Raw Map types carry no key argument, so the key enum class cannot be found.
                if (type !is ParameterizedType) {
                    throw e_2("Invalid EnumMap type: " + type.toString(), 9)
                }
                // The first type argument is the key type; it must be a plain class such as an
                // enum, not a wildcard or type variable.
                val keyType = type.actualTypeArguments[0]
                if (keyType !is Class<*>) {
                    throw e_2("Invalid EnumMap type: " + type.toString(), 9)
                }
                // The key class is only known at run time; the type argument is erased.
                return EnumMap<Thread.State, Any?>(keyType as Class<Thread.State>)
            }
        }
    }

    override fun r() {
        (target as MethodReply).error("permissionRequestInProgress", "Another permission request is already in progress", null)
    }

    /**
     * Entries are keyed by their first timestamp, and the first entry for a given timestamp wins.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerEntry(entry: TimedEntry) {
        val timestamps = entry.timestamps
        // An entry with no timestamps has no key and is skipped.
        if (timestamps.size > 0) {
            val entries = target as LinkedHashMap<Long, TimedEntry>
            if (!entries.containsKey(timestamps[0])) {
                entries[entry.timestamps[0]] = entry
            }
        }
    }

    override fun setVisible(visible: Boolean) {
        (target as GroundOverlayOptions).h = visible
    }

    /**
     * The new encoder writes into the same byte stream this bridge holds.
     */
    fun newEncoder(): EncodingStream {
        return EncodingStream(12, target as ByteArrayOutputStream)
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed, so callers must handle a
     * missing cache.
     */
    fun readCachedSettings(): JSONObject? {
        // Level 3 is Log.DEBUG and level 2 is Log.VERBOSE, so these messages appear only when that
        // tag's logging is enabled.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }
        var stream: FileInputStream? = null
        try {
            val file = target as File
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
            stream = FileInputStream(file)
            // The whole file is read as text before JSON parsing, so a truncated file fails in the
            // JSONObject constructor.
            val text = Streams.readAll(stream)
            return JSONObject(text)
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
            return null
        } finally {
            // The close call runs on every path, including the early return for a missing file
            // where the stream is still null.
            Streams.closeOrLog(stream, "Error while closing settings cache file.")
        }
    }

    /**
     * ByteArrayOutputStream keeps only the low eight bits of the value.
     */
    @Throws(IOException::class)
    fun write(value: Int) {
        (target as ByteArrayOutputStream).write(value)
    }

    /** Writes a length in short form, or in long form with a byte count prefix above 127. */
    @Throws(IOException::class)
    fun writeLength(length: Int) {
        // Example: 300 needs two bytes, so it writes 0x82, then 0x01 and 0x2C; 127 or less is one
        // byte, e.g. 0x7F.
        if (length > 127) {
            var rest = length
            var byteCount = 1
            while (true) {
                // Counts bytes by shifting eight bits at a time until nothing remains; the count
                // starts at 1 because a value above 127 needs at least one byte.
                rest = rest ushr 8
                if (rest == 0) {
                    break
                }
                byteCount++
            }
            write((byteCount or 0x80).toByte().toInt())
            // Bytes go out most significant first, starting with the highest byte the count
            // covers.
            var shift = (byteCount - 1) * 8
            while (shift >= 0) {
                write((length shr shift).toByte().toInt())
                shift -= 8
            }
            return
        }
        write(length.toByte().toInt())
    }

    /**
     * Null is rejected with an IOException; otherwise the value is reduced to its primitive form,
     * which encodes itself through this writer.
     */
    fun writeObject(value: EncodableValue?) {
        if (value == null) {
            throw IOException("null object detected")
        }
        value.toPrimitive().encodeTo(this)
    }

    /**
     * level minus one selects the channel: 1 is verbose, 2 error, 4 debug, 5 warning, and any
     * other level falls back to info.
     */
    fun log(level: Int, message: String?, args: List<*>, monitored: Boolean, standard: Boolean) {
        val index = level - 1
        val log = ((target as LogBridge).host as MeasurementRuntime).log
        MeasurementRuntime.requireInitialized(log)
        val channel = when (index) {
            0 -> log.verbose
            // For errors and warnings, monitored wins over standard; with neither set, the
            // unmonitored channel is used.
            1 -> if (monitored) log.errorMonitored else if (!standard) log.errorUnmonitored else log.error
            3 -> log.debug
            4 -> if (monitored) log.warningMonitored else if (!standard) log.warningUnmonitored else log.warning
            else -> log.info
        }
        // One to three arguments use the matching call; zero or more than three log the message
        // alone, dropping the arguments.
        when (args.size) {
            1 -> channel.logArg(args[0], message)
            2 -> channel.logArgs(args[0], args[1], message)
            3 -> channel.logFormat(message, args[0], args[1], args[2])
            else -> channel.log(message)
        }
    }

    companion object {
        @JvmStatic
        fun ofConsentCode(code: String?): TaggedBridge {
            // Only a one-character code is parsed; a null, empty or longer code becomes
            // UNINITIALIZED.
            val value = if (!TextUtils.isEmpty(code) && code!!.length <= 1) {
                ConsentSettings.fromChar(code[0])
            } else {
                ConsentValue.UNINITIALIZED
            }
            return TaggedBridge(6, value)
        }

        @JvmStatic
        fun createEventStream(messenger: Messenger, instanceName: String): TaggedBridge {
            // The sink is both fed by the stream handler and returned as the kind 22 target, so
            // events queued through it reach the channel once a listener subscribes.
            val sink = QueuingEventSink(18)
            val streamHandler = SinkStreamHandler(19, sink)
            // A non-empty instance name is appended after the trailing dot, giving each player
            // instance its own channel; an empty name uses the shared base name.
            val channelName = if (instanceName.length > 0) {
                "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents.".plus(instanceName)
            } else {
                "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents"
            }
            val handler = StreamHandlerAdapter(12, streamHandler)
            EventChannelBinding(messenger, channelName, EventCodec.INSTANCE, 29).setStreamHandler(handler)
            return TaggedBridge(22, sink)
        }
    }
}
