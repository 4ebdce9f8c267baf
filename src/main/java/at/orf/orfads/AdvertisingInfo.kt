package at.orf.orfads

/**
 * The advertising id, null where the device gives none (no Google Play services, or the lookup
 * failed).
 */
data class AdvertisingInfo(val advertId: String?)
