// Stand-in for the INFOnline IOMB measurement library (de.infonline.lib.iomb), which no registry
// here serves.
package de.infonline.lib.iomb

object IOLDebug {

    var isDebugModeEnabled: Boolean = false
        private set

    @JvmStatic
    fun setDebugMode(enabled: Boolean) {
        isDebugModeEnabled = enabled
    }
}
