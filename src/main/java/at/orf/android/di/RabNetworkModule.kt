/*
 * Registers the story API's Retrofit interface and a web-view URL with Koin. Both come from one
 * preference-backed base URL whose default embeds a fixed variant suffix. The web-view endpoint
 * appends "Frontpage" to that base, and the Retrofit client reuses the OkHttpClient and Gson from
 * the graph.
 */
package at.orf.android.di

import android.content.Context
import androidx.preference.PreferenceManager
import at.orf.android.api.RabApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val rabNetworkModule = module {
    // One base URL (setting KEY_RAB_API_BASEURL, default with the suffix "tirol") builds both the
    // API and the web-view URLs, so they stay in sync.
    single(named("storyEndpoint")) { provideEndpoint(get(), provideVariantEndpointSuffix()) }
    single(named("storyWebViewEndpoint")) { storyWebViewEndpoint(get(), provideVariantEndpointSuffix()) }
    single {
        provideStoriesRestInterface(
            endpoint = get(named("storyEndpoint")),
            okHttpClient = get(),
            gson = get(),
        )
    }
}

private fun storyWebViewEndpoint(context: Context, endpointSuffix: String) = provideEndpoint(context, endpointSuffix) + "Frontpage"

private fun provideEndpoint(context: Context, endpointSuffix: String) = PreferenceManager.getDefaultSharedPreferences(context)
    .getString("KEY_RAB_API_BASEURL", "https://afeeds.example/radio-api/api/v3/$endpointSuffix/")!!

private fun provideVariantEndpointSuffix() = "tirol"

fun provideStoriesRestInterface(
    endpoint: String,
    okHttpClient: OkHttpClient,
    gson: Gson,
): RabApi = Retrofit.Builder()
    .baseUrl(endpoint)
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()
    .create(RabApi::class.java)
