/*
 * A callback interface for a submenu opening, which returns a Boolean, and for menus closing.
 */
package menu

interface MenuModel

interface MenuCallback {
  fun onSubMenuOpened(menu: MenuModel): Boolean

  fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean)
}
