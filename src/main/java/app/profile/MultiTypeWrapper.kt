/*
 * Packs several unrelated small behaviours into one class. The int type fixed by the constructor
 * decides what target holds, and each method casts target to the one type it needs. Menu callbacks
 * expect an ActionMenuHelper or a CascadingPopup, profile-install callbacks a
 * ProfileInstallReceiver, the state methods a StateHolder, and collect either a CompatHelper (type
 * 10) or a suspend block (type 25). Calling a method that does not match the object in target
 * fails with a ClassCastException.
 */
package app.profile

import android.os.SystemClock
import android.text.method.KeyListener
import android.text.method.NumberKeyListener
import android.util.Log
import android.util.SparseIntArray
import android.widget.TextView

import androidx.core.util.Preconditions
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import com.google.firebase.datastorage.DataStorageSettings
import com.google.firebase.datastorage.JavaDataStorage

import compat.CompatHelper
import core.MetadataSet
import core.UnmatchedBranchException
import datastore.DataState
import datastore.FinalState
import datastore.MappingSink
import datastore.ReadError
import datastore.ReadFailure
import datastore.Recovery
import datastore.State
import datastore.Store
import datastore.UnexpectedState
import datastore.Uninitialized
import emoji.EmojiKeyWrapper
import emoji.EmojiViewHelper
import emoji.EmojiWatcher
import emojicompat.EmojiRegistry
import encoding.BinaryEncoding
import flow.FlowSink
import flow.FlowSource
import flow.StateHolder
import flowinternal.SafeSink
import flowinternal.Symbols
import installer.InstallCallback
import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.SubMenuModel
import trace.Tracing
import transport.ClientStream
import transport.StreamState
import widget.ActionMenuHelper
import widget.EditTextView
import widget.ItemHoverListener
import widget.PopupCallback

import java.io.InputStream
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

/**
 * Carries one of several small behaviours; [type] selects which one and [target] holds its state.
 */
class MultiTypeWrapper : StateListener, FlowSource, Recovery, Store, InstallCallback, ItemHoverListener, MenuCallback, PopupCallback {
    /**
     * Fixed at construction; collect and toString branch on it, and some constructors use it to
     * choose the initial target.
     */
    @JvmField val type: Int
    /**
     * Mutable: takeStream clears it after handing it out.
     */
    @JvmField var target: Any? = null

    /**
     * target stays null until it is assigned directly.
     */
    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * With type 11 the holder starts at Uninitialized, with 19 it is an empty SparseIntArray, and
     * any other type (for example 3) gets an AtomicInteger at 0.
     */
    constructor(type: Int) {
        this.type = type
        target = when (type) {
            11 -> StateHolder(Uninitialized.INSTANCE)
            19 -> SparseIntArray()
            else -> AtomicInteger(0)
        }
    }

    constructor(value: Boolean) {
        type = 13
        target = AtomicBoolean(value)
    }

    /**
     * Copies the builder's alternating name and value list into a new array, which toString later
     * reads in pairs.
     */
    constructor(builder: HeaderListBuilder) {
        type = 7
        val namesAndValues = builder.namesAndValues
        target = namesAndValues.toArray(arrayOfNulls<String>(namesAndValues.size))
    }

    constructor(view: TextView) {
        type = 16
        target = EmojiViewHelper(view)
    }

    /**
     * Type 23 nests a second wrapper, built with type 15, that holds a CompatHelper;
     * setMetadataEnabled relies on this two-level shape.
     */
    constructor(editText: EditTextView, type: Int) {
        this.type = type
        target = when (type) {
            23 -> MultiTypeWrapper(editText, 15)
            else -> CompatHelper(editText)
        }
    }

    constructor(block: suspend FlowSink.() -> Unit) {
        type = 25
        target = block
    }

    /**
     * For a submenu, the whole tree is closed from its root before the notification is forwarded
     * to the helper's callback, if one is set.
     */
    override fun notifyChanged(menu: MenuModel?, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.rootMenu().close(false)
        }
        (target as ActionMenuHelper).callback?.notifyChanged(menu, allMenusAreClosing)
    }

    /**
     * If menu is not among the showing menus, nothing is posted, though pending hover work is
     * still cleared. If it is found, the menu shown right after it is picked, or null when it is
     * the last one. For showing menus [A, B, C] and menu B, index becomes 1, then 2, and C is
     * passed on.
     */
    override fun scheduleCallback(menu: MenuModel?, item: MenuItemModel?) {
        val popup = target as CascadingPopup
        // A null token removes every pending callback and message, not just those for one menu.
        popup.hoverHandler.removeCallbacksAndMessages(null)
        val showingMenus = popup.showingMenus
        val size = showingMenus.size
        var index = 0
        while (true) {
            if (index >= size) {
                // -1 marks "not found" for the check below.
                index = -1
                break
            }
            if (menu === showingMenus[index].menu) {
                break
            }
            index++
        }

        if (index == -1) {
            return
        }
        index++

        val nextInfo = if (index < showingMenus.size) {
            showingMenus[index]
        } else {
            null
        }

        val action = DeferredAction(this, nextInfo, item, menu, 4)
        // The DeferredAction runs 200 ms from now, with menu as its token, so
        // cancelCallbacks(menu) can drop it.
        popup.hoverHandler.postAtTime(action, menu, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Codes outside the listed constants are logged with an empty message. The result code is
     * stored on the receiver after logging.
     */
    override fun onResult(code: Int, data: Serializable?) {
        val codeToName = when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        when (code) {
            // For these three failure codes, data is cast to Throwable, so it must be a Throwable
            // or null.
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND, ProfileInstaller.RESULT_IO_EXCEPTION,
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> Log.e("ProfileInstaller", codeToName, data as Throwable?)
            else -> Log.d("ProfileInstaller", codeToName)
        }

        (target as ProfileInstallReceiver).resultCode = code
    }

    /**
     * Any type other than 10 is treated as holding a suspend block.
     */
    override suspend fun collect(collector: FlowSink) {
        when (type) {
            10 -> (target as CompatHelper).collect(MappingSink(collector, 0))
            else -> {
                // The block writes through a SafeSink bound to the caller's coroutine context
                // rather than to the raw collector.
                val safeSink = SafeSink(collector, coroutineContext)
                try {
                    @Suppress("UNCHECKED_CAST")
                    (target as suspend FlowSink.() -> Unit).invoke(safeSink)
                } finally {
                    // Runs even when the block throws or is cancelled, so the sink is always
                    // released.
                    safeSink.releaseIntercepted()
                }
            }
        }
    }

    override fun onProgress(code: Int) {}

    override suspend fun runTransform(transform: suspend (Any?) -> Any?): Any? {
        return (target as Store).runTransform(transform)
    }

    /**
     * Recovery is delegated using the settings' name, together with the failure that was read.
     */
    override fun readData(failure: ReadFailure): Any? {
        return JavaDataStorage.recoverFromCorruption((target as DataStorageSettings).name, failure)
    }

    /**
     * Removes only the callbacks posted with this menu as token, such as those queued by
     * scheduleCallback.
     */
    override fun cancelCallbacks(menu: MenuModel?, item: MenuItemModel?) {
        (target as CascadingPopup).hoverHandler.removeCallbacksAndMessages(menu)
    }

    override fun getData(): FlowSource {
        return (target as Store).getData()
    }

    /**
     * The helper's own menu is never reported as closable. Any other menu is decided by the
     * callback, and the answer is false when there is no callback.
     */
    override fun canClose(menu: MenuModel?): Boolean {
        val presenter = target as ActionMenuHelper
        if (menu === presenter.menu) {
            return false
        }
        val callback = presenter.callback
        if (callback != null) {
            return callback.canClose(menu)
        }
        return false
    }

    override fun onCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onStateChanged(code: Int) {}

    /**
     * The raw value is read through the atomic updater; the Symbols.NULL sentinel is turned back
     * into null.
     */
    fun getState(): State? {
        val holder = target as StateHolder
        val value = StateHolder.stateUpdater.get(holder)
        return (if (value === Symbols.NULL) null else value) as State?
    }

    /**
     * Number key listeners and listeners that are already wrapped are returned unchanged, so a
     * listener is never wrapped twice. null stays null, and any other listener is wrapped in an
     * EmojiKeyWrapper.
     */
    fun wrapKeyListener(listener: KeyListener?): KeyListener? {
        if (listener !is NumberKeyListener) {
            if (listener is EmojiKeyWrapper) {
                return listener
            }
            if (listener == null) {
                return null
            }
            return EmojiKeyWrapper(listener)
        }
        return listener
    }

    /**
     * The stream can be taken only once: target is cleared, so a second call returns null.
     */
    fun takeStream(): InputStream? {
        val stream = target as InputStream?
        target = null
        return stream
    }

    /**
     * Nothing happens when the watcher is already in the requested state. Otherwise its init
     * callback is removed from the shared registry under the write lock, the flag is flipped, and
     * on enable the text is processed again using the registry's current load state.
     */
    fun setMetadataEnabled(enabled: Boolean) {
        val watcher = ((target as MultiTypeWrapper).target as CompatHelper).watcher as EmojiWatcher
        if (watcher.enabled != enabled) {
            if (watcher.initCallback != null) {
                val registry = EmojiRegistry.getInstance()
                val callback = watcher.initCallback
                Preconditions.checkNotNull(callback, "initCallback cannot be null")
                registry.lock.writeLock().lock()
                try {
                    registry.callbacks.remove(callback)
                } finally {
                    registry.lock.writeLock().unlock()
                }
            }
            watcher.enabled = enabled
            if (enabled) {
                EmojiWatcher.processOnEnable(watcher.editText, EmojiRegistry.getInstance().getLoadState())
            }
        }
    }

    /**
     * target must be an ObservedHost; the owner is added to or removed from its observer set.
     */
    fun setActive(active: Boolean) {
        val host = target as ObservedHost
        host.observerSet.updateObserver(host.owner, active)
    }

    /**
     * Compare-and-set loop: the current state is read, the next state is chosen, and the loop
     * retries whenever another thread changed the holder in between. ReadError and Uninitialized
     * are replaced by newState, and a FinalState is kept. An UnexpectedState throws
     * IllegalStateException, and any other value, including null, throws UnmatchedBranchException.
     */
    fun tryUpdate(newState: State) {
        var holder: StateHolder
        var expected: Any?
        var update: Any?
        do {
            holder = target as StateHolder
            update = Symbols.NULL
            expected = StateHolder.stateUpdater.get(holder)
            if (expected === update) {
                expected = null
            }
            var next = expected as State?
            if (next !is ReadError && next != Uninitialized.INSTANCE) {
                if (next !is DataState) {
                    if (next !is FinalState) {
                        if (next is UnexpectedState) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        throw UnmatchedBranchException()
                    }
                } else {
                    // Only a strictly newer version wins. With current version 3, newState version
                    // 4 replaces it; version 3 leaves the current state in place.
                    if (newState.version > next.version) {
                        next = newState
                    }
                }
            } else {
                next = newState
            }
            if (expected == null) {
                expected = update
            }
            update = next
        } while (!holder.updateState(expected, update))
    }

    fun writeHeaders(headers: MetadataSet?, payload: ByteArray?) {
        Tracing.startTask()
        val stream = target as ClientStream
        // With method name "svc/Get" the path is "/svc/Get". A payload switches the stream to GET
        // and appends the payload, Base64-encoded, as the query string.
        var path = "/" + stream.method.fullName
        if (payload != null) {
            stream.useGet = true
            path = path + "?" + BinaryEncoding.BASE64.encode(payload)
        }
        // The state change happens while holding the stream state's lock.
        synchronized(stream.state.lock) {
            StreamState.streamReady(stream.state, headers, path)
        }
    }

    /**
     * For type 7, each pair is printed as "name: value" on its own line, so [a, 1, b, 2] gives "a:
     * 1\nb: 2\n". An odd trailing element is skipped because count is size / 2.
     */
    override fun toString(): String {
        when (type) {
            7 -> {
                val builder = StringBuilder()
                @Suppress("UNCHECKED_CAST")
                val namesAndValues = target as Array<String?>
                val count = namesAndValues.size / 2
                for (i in 0 until count) {
                    val index = i * 2
                    builder.append(namesAndValues.getOrNull(index))
                    builder.append(": ")
                    builder.append(namesAndValues.getOrNull(index + 1))
                    builder.append("\n")
                }
                return builder.toString()
            }
            else -> return super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun countRows(itemCount: Int, spanCount: Int): Int {
            var filled = 0
            var rows = 0
            for (i in 0 until itemCount) {
                filled++
                if (filled == spanCount) {
                    rows++
                    filled = 0
                } else if (filled > spanCount) {
                    rows++
                    filled = 1
                }
            }
            return if (filled > 0) rows + 1 else rows
        }
    }
}
