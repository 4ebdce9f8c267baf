package at.orf.android.api

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.models.Highlight
import at.orf.android.search.models.SearchResponse
import at.orf.android.sevendays.models.BroadcastDay
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths are relative, so they are appended to the radio endpoint, which must end in "/".
 */
interface RadioApi {
    /**
     * The broadcasts of the current day with their items; the caller picks the one running now.
     */
    @GET("live")
    suspend fun getLive(): Response<List<Broadcast>?>

    /**
     * A null broadcastDay (yyyyMMdd) leaves the query out, and the latest broadcast with this
     * programKey that has started is returned.
     */
    @GET("broadcast/{programKey}")
    suspend fun getBroadcastDetails(
        @Path("programKey") programKey: String,
        @Query("broadcastDay") broadcastDay: Int?
    ): Response<Broadcast>

    /**
     * The days of the last week, oldest first, each with its broadcasts (without items).
     */
    @GET("broadcasts")
    suspend fun getBroadcasts(): List<BroadcastDay>

    /**
     * A highlight may lack a programKey or a broadcastDay, and then it cannot be opened.
     */
    @GET("featured")
    suspend fun getFeatured(): List<Highlight>

    /**
     * Retrofit URL-encodes the query before it goes into "q".
     */
    @GET("search")
    suspend fun getSearch(@Query("q") query: String): SearchResponse
}
