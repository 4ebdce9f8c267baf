// Stand-in for the INFOnline IOMB measurement library (de.infonline.lib.iomb), which no registry
// here serves. create makes a Measurement at once (the library does it asynchronously) and keeps
// it in IOMB.measurements, so a test reads IOMB.measurements.last().loggedEvents.
package de.infonline.lib.iomb

import de.infonline.lib.iomb.measurements.Measurement
import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup

import java.util.concurrent.CopyOnWriteArrayList

object IOMB {

    private val created = CopyOnWriteArrayList<Measurement>()

    /**
     * Every measurement created in this process, oldest first.
     */
    val measurements: List<Measurement> get() = created

    @JvmStatic
    fun create(setup: IOMBATSetup): Creation {
        val measurement = Measurement(setup)
        created.add(measurement)
        return Creation(measurement)
    }

    /**
     * Takes the place of the library's single-value stream: subscribe hands over the measurement
     * on the calling thread.
     */
    class Creation internal constructor(private val measurement: Measurement) {
        fun subscribe(onSuccess: (Measurement) -> Unit) {
            onSuccess(measurement)
        }
    }
}
