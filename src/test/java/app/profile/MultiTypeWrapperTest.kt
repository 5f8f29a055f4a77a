/*
 * Robolectric tests that pin down MultiTypeWrapper, built around a different target in each test.
 * The roles covered are menu callback, hover scheduler, install callback, flow, state cache, key
 * listener wrapper, stream holder, observer owner, header writer and row counter. Each test drives
 * the wrapper through its role's methods and checks one of four things: the target's state, the
 * seen list, the main looper or Robolectric's log. seen gathers what sink receives and what
 * callbacks report, so its order is part of several assertions.
 */
package app.profile

import android.content.BroadcastReceiver
import android.os.Looper
import android.text.Annotation
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.util.Log

import androidx.profileinstaller.ProfileInstallReceiver

import com.google.firebase.datastorage.DataStorageSettings
import compat.CompatHelper
import core.MetadataSet
import core.UnmatchedBranchException
import datastore.DataState
import datastore.FinalState
import datastore.ReadError
import datastore.ReadFailure
import datastore.State
import datastore.Store
import datastore.UnexpectedState
import datastore.Uninitialized
import emoji.EmojiKeyWrapper
import emoji.EmojiWatcher
import emojicompat.EmojiRegistry
import flow.FlowSink
import flow.FlowSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuInfo
import menu.MenuItemModel
import menu.MenuModel
import menu.SubMenuModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import transport.ClientStream
import transport.MethodDescriptor
import widget.ActionMenuHelper
import widget.EditTextView

import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MultiTypeWrapperTest {
    /**
     * Fresh for every test, since JUnit creates a new instance for each test method.
     */
    private val seen = ArrayList<Any?>()
    private val sink = object : FlowSink {
        override suspend fun emit(value: Any?) {
            seen.add(value)
        }
    }

    /**
     * The wrapper holds a helper whose own menu is own and whose callback is outer, and it serves
     * as root's callback.
     */
    @Test
    fun presenterCallbackClosesRootThenTellsCallback() {
        val outer = object : MenuCallback {
            override fun notifyChanged(menu: MenuModel?, allMenusAreClosing: Boolean) {
                seen.add(menu)
            }

            override fun canClose(menu: MenuModel?) = true
        }
        val own = MenuModel()
        val root = MenuModel()
        val helper = ActionMenuHelper(own, outer)
        val wrapper = MultiTypeWrapper(helper, 0)
        root.callback = wrapper
        root.showing = true
        val sub = SubMenuModel(SubMenuModel(root))
        // sub sits two levels under root. Root must end closed, and root.close re-enters the
        // wrapper through root.callback, which is how outer sees root before sub.
        wrapper.notifyChanged(sub, false)
        assertFalse(root.showing)
        assertEquals(listOf(root, sub), seen)
        // The expected answers are false for the helper's own menu and outer's true for other
        // menus. Once the helper has no callback, the answer is false.
        assertFalse(wrapper.canClose(own))
        assertTrue(wrapper.canClose(root))
        helper.callback = null
        // With no callback, notifyChanged must still return without throwing.
        wrapper.notifyChanged(root, true)
        assertFalse(wrapper.canClose(root))
    }

    /**
     * The popup shows hovered and then next. A hover on hovered should act after 200 ms on the
     * main looper: it closes next and shows the item's submenu, while hovered stays open.
     */
    @Test
    fun hoverClosesNextMenuAndPerformsItemAfter200Ms() {
        val popup = CascadingPopup()
        val hovered = MenuModel()
        val next = MenuModel()
        popup.showingMenus.add(MenuInfo(hovered))
        popup.showingMenus.add(MenuInfo(next))
        val item = MenuItemModel(SubMenuModel(hovered))
        val wrapper = MultiTypeWrapper(popup, 0)
        val looper = shadowOf(Looper.getMainLooper())
        hovered.showing = true
        next.showing = true
        wrapper.scheduleCallback(hovered, item)
        // At 199 ms nothing has run yet; one more millisecond reaches the delay.
        looper.idleFor(Duration.ofMillis(199))
        assertTrue(next.showing)
        assertFalse(item.subMenu!!.showing)
        looper.idleFor(Duration.ofMillis(1))
        assertFalse(next.showing)
        assertTrue(hovered.showing)
        assertTrue(item.subMenu!!.showing)

        next.showing = true
        item.subMenu!!.showing = false
        // The sequence is schedule, cancel, schedule again, then schedule for a menu that is not
        // in showingMenus. None of these may act within a full 200 ms.
        wrapper.scheduleCallback(hovered, item)
        wrapper.cancelCallbacks(hovered, item)
        wrapper.scheduleCallback(hovered, item)
        wrapper.scheduleCallback(MenuModel(), item)
        looper.idleFor(Duration.ofMillis(200))
        assertTrue(next.showing)
        assertFalse(item.subMenu!!.showing)
    }

    /**
     * The PendingResult is built by hand because a BroadcastReceiver needs one before its result
     * code can be set. Each install code becomes a log line under ProfileInstaller and the
     * receiver's result code.
     */
    @Test
    fun installResultIsLoggedAndBecomesResultCode() {
        val receiver = ProfileInstallReceiver()
        receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val wrapper = MultiTypeWrapper(receiver, 0)
        val failure = IOException("disk")
        wrapper.onResult(1, null)
        assertEquals(1, receiver.resultCode)
        // Code 7 is logged as an error with the failure attached. Code 42 has no name, so it logs
        // an empty debug message but still becomes the result code.
        wrapper.onResult(7, failure)
        wrapper.onResult(42, null)
        assertEquals(42, receiver.resultCode)
        wrapper.onCompressed()
        // Only this tag's entries are compared, in the order they were logged.
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) }
        assertEquals(
            listOf(
                Triple(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null),
                Triple(Log.ERROR, "RESULT_IO_EXCEPTION", failure),
                Triple(Log.DEBUG, "", null),
                Triple(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null),
            ),
            logs,
        )
    }

    /**
     * Builds a flow from a block whose receiver is the emitting sink. held keeps that sink to show
     * it is unusable once collect returns, whether normally or by an exception.
     */
    @Test
    fun blockFlowEmitsInOrderOnlyFromCollectingContextAndReleasesSink() = runBlocking {
        var held: FlowSink? = null
        MultiTypeWrapper {
            held = this
            emit(1)
            emit(2)
        }.collect(sink)
        // Emitting after collection has finished must fail with IllegalStateException instead of
        // reaching sink.
        assertTrue(runCatching { held!!.emit(3) }.exceptionOrNull() is IllegalStateException)
        // Dispatchers.Default changes the coroutine context, so emit(4) must fail and seen must
        // not grow.
        val fromOtherContext = runCatching { MultiTypeWrapper { withContext(Dispatchers.Default) { emit(4) } }.collect(sink) }
        assertTrue(fromOtherContext.exceptionOrNull() is IllegalStateException)
        val thrown = runCatching {
            MultiTypeWrapper {
                held = this
                throw IOException("block")
            }.collect(sink)
        }
        // The block's own exception reaches the caller unchanged, and the sink is released on that
        // path too.
        assertEquals("block", thrown.exceptionOrNull()?.message)
        assertTrue(runCatching { held!!.emit(5) }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf<Any?>(1, 2), seen)
    }

    /**
     * The states reach the wrapper through a CompatHelper, whose collect forwards them. The
     * wrapper, given mode 10, must pass DataState values on and throw a ReadError's error, so "c"
     * is never delivered.
     */
    @Test
    fun statesBecomeDataAndReadErrorThrows() = runBlocking {
        val states = object : FlowSource {
            override suspend fun collect(collector: FlowSink) {
                collector.emit(DataState("a", 1))
                collector.emit(DataState("b", 2))
                collector.emit(ReadError(IOException("unreadable"), 3))
                collector.emit(DataState("c", 4))
            }
        }
        val error = runCatching { MultiTypeWrapper(CompatHelper(states), 10).collect(sink) }.exceptionOrNull()
        assertEquals("unreadable", error?.message)
        assertEquals(listOf<Any?>("a", "b"), seen)
    }

    @Test
    fun storeHandsOnDataAndTransform() = runBlocking {
        val data = object : FlowSource {
            override suspend fun collect(collector: FlowSink) {}
        }
        val store = object : Store {
            override fun getData() = data

            override suspend fun runTransform(transform: suspend (Any?) -> Any?) = transform(20)
        }
        val wrapper = MultiTypeWrapper(store, 0)
        assertSame(data, wrapper.getData())
        assertEquals(21, wrapper.runTransform { (it as Int) + 1 })
    }

    @Test
    fun corruptDataRecoversEmptyAndLogs() {
        val failure = ReadFailure("corrupt")
        assertEquals(emptyMap<String, Any?>(), MultiTypeWrapper(DataStorageSettings("settings"), 0).readData(failure))
        // single() also fails the test if anything else was logged under that tag.
        val log = ShadowLog.getLogsForTag("JavaDataStorage").single()
        assertSame(failure, log.throwable)
        assertTrue(log.msg.contains("settings"))
    }

    @Test
    fun stateCacheFollowsItsRules() {
        val cache = MultiTypeWrapper(11)
        assertSame(Uninitialized.INSTANCE, cache.getState())
        fun update(state: State, kept: State = state) {
            cache.tryUpdate(state)
            assertSame(kept, cache.getState())
        }
        val version3 = DataState("a", 3)
        val final = FinalState(5)
        // Traced through: ReadError at 0 replaces the initial state, and DataState at 3 replaces
        // that. Another state at the same version 3 is refused, version 4 is taken and FinalState
        // at 5 is taken. Version 6 after the final state is refused.
        update(ReadError(IOException(), 0))
        update(version3)
        update(DataState("b", 3), version3)
        update(DataState("c", 4))
        update(final)
        update(DataState("d", 6), final)
        // A cache holding an UnexpectedState throws IllegalStateException on the next update. One
        // holding an unknown State subclass throws UnmatchedBranchException.
        val unexpected = MultiTypeWrapper(11)
        unexpected.tryUpdate(UnexpectedState(0))
        assertThrows(IllegalStateException::class.java) { unexpected.tryUpdate(version3) }
        val unmatched = MultiTypeWrapper(11)
        unmatched.tryUpdate(object : State(0) {})
        assertThrows(UnmatchedBranchException::class.java) { unmatched.tryUpdate(version3) }
    }

    @Test
    fun keyListenersAreWrappedOnce() {
        val wrapper = MultiTypeWrapper(0)
        val wrapped = wrapper.wrapKeyListener(TextKeyListener.getInstance())
        assertTrue(wrapped is EmojiKeyWrapper)
        assertSame(wrapped, wrapper.wrapKeyListener(wrapped))
        val digits = DigitsKeyListener.getInstance("0123")
        assertSame(digits, wrapper.wrapKeyListener(digits))
        assertNull(wrapper.wrapKeyListener(null))
    }

    @Test
    fun metadataFlagReprocessesTextWhenEnabledAndLoaded() {
        val editText = EditTextView(RuntimeEnvironment.getApplication())
        val wrapper = MultiTypeWrapper(editText, 23)
        val watcher = ((wrapper.target as MultiTypeWrapper).target as CompatHelper).watcher as EmojiWatcher
        val registry = EmojiRegistry.getInstance()
        fun marks() = editText.text.getSpans(0, editText.length(), Annotation::class.java).size
        // The emoji arrives while the registry is loading, so the watcher registers its init
        // callback instead of marking.
        editText.setText("a\uD83D\uDE00")
        assertTrue(registry.callbacks.contains(watcher.initCallback))
        wrapper.setMetadataEnabled(true)
        assertTrue(registry.callbacks.contains(watcher.initCallback))
        // Enabling again keeps the callback registered, and disabling removes it from the
        // registry.
        wrapper.setMetadataEnabled(false)
        assertFalse(registry.callbacks.contains(watcher.initCallback))
        wrapper.setMetadataEnabled(true)
        wrapper.setMetadataEnabled(false)
        // The callback is not registered now, so loading runs nothing for this text.
        registry.onLoaded()
        // The watcher is disabled, so this emoji stays unmarked too.
        editText.append("\uD83D\uDE00")
        assertEquals(0, marks())
        // Enabling after the load processes the whole text: both emoji are marked and the letter
        // is not.
        wrapper.setMetadataEnabled(true)
        assertEquals(2, marks())
        // Now enabled and loaded, the watcher marks a new emoji as it is typed.
        editText.append("\uD83D\uDE00")
        assertEquals(3, marks())
    }

    @Test
    fun takeStreamHandsStreamOnce() {
        val stream = ByteArrayInputStream(ByteArray(1))
        val wrapper = MultiTypeWrapper(stream, 0)
        assertSame(stream, wrapper.takeStream())
        assertNull(wrapper.takeStream())
    }

    @Test
    fun activeOwnersJoinAndLeaveObserverSet() {
        val observers = TestOrientationHelper(0)
        val first = MultiTypeWrapper(ObservedHost(observers, "first"), 0)
        val second = MultiTypeWrapper(ObservedHost(observers, "second"), 0)
        first.setActive(true)
        second.setActive(true)
        assertEquals(setOf("first", "second"), observers.store)
        // Removing second leaves first in the set, so no hook fires.
        second.setActive(false)
        assertEquals(listOf("first observer"), observers.events)
        first.setActive(false)
        assertEquals(setOf<Any?>(), observers.store)
        assertEquals(listOf("first observer", "last observer"), observers.events)
    }

    @Test
    fun headersCarryPathAndPayloadQuery() {
        val headers = MetadataSet(listOf("accept", "text/plain"))
        val post = ClientStream(MethodDescriptor("pkg.Service/Call"))
        MultiTypeWrapper(post, 0).writeHeaders(headers, null)
        assertFalse(post.useGet)
        assertSame(headers, post.state.headers)
        assertEquals("/pkg.Service/Call", post.state.path)
        val get = ClientStream(MethodDescriptor("pkg.Service/Call"))
        // With a payload, the stream switches to useGet, and the path gains a question mark
        // followed by the payload in Base64.
        MultiTypeWrapper(get, 0).writeHeaders(headers, byteArrayOf(1, 2, 3, 4))
        assertTrue(get.useGet)
        assertEquals("/pkg.Service/Call?AQIDBA==", get.state.path)
    }

    @Test
    fun headerListPrintsPairs() {
        val builder = HeaderListBuilder()
        builder.namesAndValues.addAll(listOf("a", "1", "b", "2", "c"))
        assertEquals("a: 1\nb: 2\n", MultiTypeWrapper(builder).toString())
    }

    @Test
    fun rowsCountPartialLastRow() {
        assertEquals(3, MultiTypeWrapper.countRows(7, 3))
        assertEquals(1, MultiTypeWrapper.countRows(1, 2))
        assertEquals(2, MultiTypeWrapper.countRows(6, 3))
    }
}
