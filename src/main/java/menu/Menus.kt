/*
 * Menu models for cascading popups. A menu closes by clearing showing and telling its callback,
 * and performs an item by showing the item's submenu. Submenus find their root through the parent
 * chain.
 */
package menu

import android.os.Handler
import android.os.Looper

open class MenuModel {
    /** The callback of the presenter showing this menu. */
    @JvmField var callback: MenuCallback? = null
    @JvmField var showing = false

    open fun rootMenu(): MenuModel = this

    fun close(allMenusAreClosing: Boolean) {
        showing = false
        // The notification follows the flag change, so the callback already sees showing as false.
        callback?.notifyChanged(this, allMenusAreClosing)
    }

    /**
     * An enabled item with a submenu shows that submenu; unless flags hold 4, this menu closes.
     */
    fun performItemAction(item: MenuItemModel?, flags: Int): Boolean {
        val subMenu = item?.subMenu
        if (subMenu == null || !item.enabled) {
            return false
        }
        // For example, flags 4 keep this menu open while the submenu shows, and flags 0 close it
        // first and notify its callback.
        if (flags and 4 == 0) {
            close(false)
        }
        subMenu.showing = true
        return true
    }
}

class SubMenuModel(@JvmField val parentMenu: MenuModel) : MenuModel() {
    /**
     * Walks up the parents, so a submenu of a submenu of root answers root.
     */
    override fun rootMenu(): MenuModel = parentMenu.rootMenu()
}

class MenuItemModel(@JvmField val subMenu: SubMenuModel?) {
    @JvmField var enabled = true
}

class MenuInfo(@JvmField val menu: MenuModel?)

class CascadingPopup {
    @JvmField val hoverHandler = Handler(Looper.getMainLooper())
    @JvmField val showingMenus = ArrayList<MenuInfo>()
}

interface MenuCallback {
    fun notifyChanged(menu: MenuModel?, allMenusAreClosing: Boolean)
    fun canClose(menu: MenuModel?): Boolean
}
