/*
 * Robolectric tests of the axis measures, the id registry and StreamWriter. TestOrientationHelper
 * answers every measure with zero and records the first and last observer hooks, so that other
 * tests can check when the hooks fire.
 */
package app.profile

import android.view.View
import android.widget.FrameLayout

import errors.MissingEntryException
import layout.LayoutHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.io.FileOutputStream

/** An observer set or id registry with its own first and last observer hooks. */
class TestOrientationHelper : OrientationHelper {
    @JvmField val events = ArrayList<String>()

    constructor(kind: Int) : super(kind)
    constructor(id: String) : super(id)

    override fun onFirstObserver() {
        events.add("first observer")
    }

    override fun onLastObserver() {
        events.add("last observer")
    }

    override fun getDecoratedStart(view: View) = 0
    override fun getDecoratedEnd(view: View) = 0
    override fun getTotalSpace() = 0
    override fun getStartAfterPadding() = 0
    override fun getEndAfterPadding() = 0
}

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    /**
     * The host's padding is 1, 2, 3, 4 and the child's margins are 5, 6, 7, 8, both given as left,
     * top, right, bottom. With default gravity the child sits at left 1 + 5 = 6 and top 2 + 6 = 8.
     * Horizontally the start is 6 - 5 = 1 and the end is 16 + 7 = 23; vertically they are 8 - 6 =
     * 2 and 28 + 8 = 36. The spaces come out as 97 - 1 = 96 and 196 - 2 = 194.
     */
    @Test
    fun orientedHelpersMeasureAlongTheirAxis() {
        val host = LayoutHost(RuntimeEnvironment.getApplication())
        host.setPadding(1, 2, 3, 4)
        val child = View(host.context)
        host.addView(child, FrameLayout.LayoutParams(10, 20).apply { setMargins(5, 6, 7, 8) })
        host.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        host.layout(0, 0, 100, 200)
        fun measures(helper: OrientationHelper) = listOf(
            helper.getDecoratedStart(child), helper.getDecoratedEnd(child),
            helper.getStartAfterPadding(), helper.getEndAfterPadding(), helper.getTotalSpace(),
        )
        assertEquals(listOf(1, 23, 1, 97, 96), measures(OrientationHelper.create(host, 0)))
        assertEquals(listOf(2, 36, 2, 196, 194), measures(OrientationHelper.create(host, 1)))
        // Orientations other than 0 and 1 must make create throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { OrientationHelper.create(host, 2) }
    }

    @Test
    fun registryAnswersStoredIdsAndNamesIds() {
        val registry = TestOrientationHelper(1)
        @Suppress("UNCHECKED_CAST")
        (registry.store as HashMap<Any?, Any?>)["stored"] = 5
        assertEquals(5, registry["stored"])
        assertThrows(MissingEntryException::class.java) { registry["missing"] }
        assertEquals("row-7", TestOrientationHelper("row-7").toString())
    }

    @Test
    fun streamWriterPassesEveryByteOn() {
        val buffer = OutputBuffer()
        val toBuffer = StreamWriter(buffer)
        toBuffer.write(1)
        toBuffer.write(byteArrayOf(2, 3))
        toBuffer.write(byteArrayOf(9, 4, 5, 9), 1, 2)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), buffer.toByteArray())

        val file = File.createTempFile("writer", ".bin")
        file.deleteOnExit()
        val stream = FileOutputStream(file)
        val toFile = StreamWriter(stream)
        toFile.write(1)
        toFile.write(byteArrayOf(2, 3))
        toFile.write(byteArrayOf(9, 4, 9), 1, 1)
        // Closing the writer must keep the bytes written before it and leave the FileOutputStream
        // open, since stream.write(5) follows.
        toFile.close()
        stream.write(5)
        stream.close()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), file.readBytes())
    }
}
