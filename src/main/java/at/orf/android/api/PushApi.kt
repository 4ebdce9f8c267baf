package at.orf.android.api

import at.orf.android.push.models.PushMessage
import at.orf.android.push.models.PushTopic
import at.orf.android.push.models.TokenIdentifier
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Every call after registration is keyed by the token identifier the server returned, not by the
 * messaging token itself.
 */
interface PushApi {
    /**
     * Registers the messaging token; the server hands out a new token identifier for it.
     */
    @POST("tokens")
    suspend fun registerToken(
        @Query("applicationName") applicationName: String,
        @Query("token") token: String
    ): Response<TokenIdentifier>

    /**
     * A non-2xx reply (e.g. an unknown identifier) throws.
     */
    @PUT("tokens")
    suspend fun updateToken(
        @Query("tokenIdentifier") tokenIdentifier: String,
        @Query("token") token: String
    )

    /**
     * Topics with the subscription state of this identifier; groups carry their child topics.
     */
    @GET("topics")
    suspend fun getTopics(
        @Query("applicationName") applicationName: String,
        @Query("tokenIdentifier") tokenIdentifier: String
    ): List<PushTopic>

    @GET("messages")
    suspend fun getLastPushMessages(@Query("tokenIdentifier") tokenIdentifier: String): List<PushMessage>

    /**
     * The call returns nothing, so, as with updateToken, a non-2xx reply surfaces as an exception.
     */
    @POST("subscriptions")
    suspend fun subscribeTopic(
        @Query("tokenIdentifier") tokenIdentifier: String,
        @Query("topicId") topicId: String
    )

    /**
     * The call returns nothing, so a non-2xx reply surfaces as an exception.
     */
    @DELETE("subscriptions")
    suspend fun unsubscribeTopic(
        @Query("tokenIdentifier") tokenIdentifier: String,
        @Query("topicId") topicId: String
    )
}
