/*
 * Abstract helper whose kind decides what store holds: a HashMap read by get for kind 1, a string
 * id returned by toString for kind 2, a LayoutHost for the layout constructor, and an
 * identity-based set of observers for any other kind. Subclasses supply layout measurements and
 * the hooks that updateObserver calls. create builds an OrientedHelper for orientation 0 or 1.
 */
package app.profile

import android.view.View

import errors.MissingEntryException
import layout.LayoutHost
import layout.OrientedHelper

import java.util.Collections
import java.util.IdentityHashMap

abstract class OrientationHelper {
    @JvmField val kind: Int
    @JvmField val store: Any?

    constructor(kind: Int) {
        this.kind = kind
        store = when (kind) {
            1 -> HashMap<Any?, Any?>()
            else -> Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        }
    }

    constructor(layoutHost: LayoutHost) {
        kind = 3
        store = layoutHost
    }

    constructor(id: String) {
        kind = 2
        store = id
    }

    abstract fun getDecoratedStart(view: View): Int
    abstract fun getDecoratedEnd(view: View): Int
    abstract fun getTotalSpace(): Int
    abstract fun getStartAfterPadding(): Int
    abstract fun getEndAfterPadding(): Int
    abstract fun onFirstObserver()
    abstract fun onLastObserver()

    /**
     * An absent key throws MissingEntryException instead of returning null.
     */
    operator fun get(id: String): Any {
        val map = store as HashMap<*, *>
        if (!map.containsKey(id)) {
            throw MissingEntryException(id)
        }
        return map[id]!!
    }

    /**
     * The size is taken before the change, so onFirstObserver fires only on the step from 0 to 1
     * observers and onLastObserver only on the step from 1 to 0. Adding an observer that is
     * already present fires nothing. Removing one that is absent fires nothing. Because the set
     * compares by identity, equal but distinct objects count separately.
     */
    fun updateObserver(observer: Any?, added: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val observers = store as MutableSet<Any?>
        val size = observers.size
        if (added) {
            observers.add(observer)
            if (size == 0) {
                onFirstObserver()
            }
        } else if (observers.remove(observer) && size == 1) {
            onLastObserver()
        }
    }

    override fun toString(): String = when (kind) {
        2 -> store as String
        else -> super.toString()
    }

    companion object {
        @JvmStatic
        fun create(layoutHost: LayoutHost, orientation: Int): OrientationHelper {
            return when (orientation) {
                0 -> OrientedHelper(layoutHost, 0)
                1 -> OrientedHelper(layoutHost, 1)
                else -> throw IllegalArgumentException("invalid orientation")
            }
        }
    }
}
