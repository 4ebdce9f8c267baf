// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry here
// serves.
package de.infonline.lib

enum class IOLSessionPrivacySetting {
    ACK,
    LIN,
    PIO,
}
