/*
 * When run, it closes the menu shown after the hovered one and then asks the hovered menu to
 * perform the item with the given flags.
 */
package app.profile

import menu.MenuInfo
import menu.MenuItemModel
import menu.MenuModel

/**
 * Closes the menu after the hovered one, if any, then performs the hovered item on its menu.
 */
class DeferredAction(
    @JvmField val wrapper: MultiTypeWrapper,
    @JvmField val nextInfo: MenuInfo?,
    @JvmField val item: MenuItemModel?,
    @JvmField val menu: MenuModel?,
    @JvmField val flags: Int,
) : Runnable {
    override fun run() {
        // A null nextInfo, or a null menu inside it, skips the close; a null menu skips the item
        // action.
        nextInfo?.menu?.close(false)
        menu?.performItemAction(item, flags)
    }
}
