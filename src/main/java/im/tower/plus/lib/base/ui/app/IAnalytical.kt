/*
 * Contract for a screen to switch analytics on and supply its tracking tag.
 */
package im.tower.plus.lib.base.ui.app

interface IAnalytical {
    fun enableAnalytics(): Boolean

    fun analyticsTag(): String

}
