/*
 * Adds a flag that is passed to the Google Analytics observer.
 */
package im.tower.plus.lib.base.ui.app

interface IGAnalytical : IAnalytical {

    fun forceGAnalyticsData(): Boolean
}
