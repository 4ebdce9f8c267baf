/*
 * Groups nullable strings and nested settings objects in one immutable value, so callers must
 * null-check every property.
 */
package at.orf.android.models

data class Config(
    val audioStreamServer: String?,
    val videoStreamServer: String?,
    val audioStreamServerOnDemand: String?,
    val audioStreamServerShoutcast: String?,
    val liveCam: String?,
    val updateInfo: ConfigUpdateInfo?,
    val didomi: ConfigDidomi?,
    val oewa: ConfigOewa?,
    val playerPromotion: ConfigPlayerPromotion?
)
