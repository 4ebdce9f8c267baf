// Stand-in for the INFOnline IOMB measurement library (de.infonline.lib.iomb), which no registry
// here serves. Nothing is sent anywhere: the measurement keeps the events logged.
package de.infonline.lib.iomb.measurements

import de.infonline.lib.iomb.IOLViewEvent
import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup

import java.util.concurrent.CopyOnWriteArrayList

class Measurement internal constructor(val setup: IOMBATSetup) {

    private val events = CopyOnWriteArrayList<IOLViewEvent>()

    /**
     * Every event logged, oldest first.
     */
    val loggedEvents: List<IOLViewEvent> get() = events

    fun logEvent(event: IOLViewEvent) {
        events.add(event)
    }

    fun clearLoggedEvents() {
        events.clear()
    }
}
