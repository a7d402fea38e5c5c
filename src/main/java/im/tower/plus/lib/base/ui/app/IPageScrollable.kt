/*
 * Lets a caller jump a page's scroll position to either end.
 */
package im.tower.plus.lib.base.ui.app

interface IPageScrollable {

    /**
     * 滚动到顶部
     */
    fun scrollToHead()

    /**
     * 滚动到底部
     */
    fun scrollToFoot()
}
