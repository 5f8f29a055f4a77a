/*
 * Widget-side types: a helper pairing a menu with a replaceable callback, interfaces for hover
 * scheduling and progress, and an EditText subclass.
 */
package widget

import android.content.Context
import android.widget.EditText

import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel

class ActionMenuHelper(@JvmField val menu: MenuModel?, @JvmField var callback: MenuCallback?)

interface ItemHoverListener {
    fun scheduleCallback(menu: MenuModel?, item: MenuItemModel?)
    fun cancelCallbacks(menu: MenuModel?, item: MenuItemModel?)
}

interface PopupCallback {
    fun onProgress(code: Int)
}

class EditTextView(context: Context) : EditText(context)
