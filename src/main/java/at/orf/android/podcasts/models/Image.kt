package at.orf.android.podcasts.models

data class Image(
    val alttext: String?,
    val copyright: String?,
    val src: String?,
    val height: Int,
    val width: Int
)
