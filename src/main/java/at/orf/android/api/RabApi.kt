/*
 * Retrofit service whose suspend methods fetch podcasts, video news, traffic and live radio info
 * from paths relative to the base URL. getPodcastDetail reuses the getpodcasts path with a feedUrl
 * query. getConfig takes an absolute URL and returns the raw Response, so callers can check the
 * HTTP status.
 */
package at.orf.android.api

import at.orf.android.models.Config
import at.orf.android.models.LiveRadioInfo
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.models.PodcastDetail
import at.orf.android.traffic.models.TrafficInfo
import at.orf.android.videonews.models.VideoNews
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface RabApi {
    @GET("getpodcasts")
    suspend fun getPodcasts(): List<Podcast>

    @GET("getpodcasts")
    suspend fun getPodcastDetail(@Query("feedUrl") feedUrl: String): PodcastDetail

    @GET("videonews")
    suspend fun getVideoNews(@Query("area") area: String?): List<VideoNews>

    @GET("trafficInfo")
    suspend fun getTrafficInfo(): TrafficInfo

    @GET("liveRadioInfo")
    suspend fun getLiveRadioInfo(): LiveRadioInfo

    @GET
    suspend fun getConfig(@Url url: String): Response<Config>
}
