package at.orf.android.di

import at.orf.android.api.RabApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val rabNetworkModule = module {
    // The suffix "tirol" builds both the API and the web-view URLs, so they stay in sync.
    single(named("storyEndpoint")) { provideEndpoint(provideVariantEndpointSuffix()) }
    single(named("storyWebViewEndpoint")) { storyWebViewEndpoint(provideVariantEndpointSuffix()) }
    single {
        provideStoriesRestInterface(
            endpoint = get(named("storyEndpoint")),
            okHttpClient = get(),
            gson = get(),
        )
    }
}

private fun storyWebViewEndpoint(endpointSuffix: String) = provideEndpoint(endpointSuffix) + "Frontpage"

/**
 * Retrofit requires a base URL that ends in "/", and the trailing slash here meets that rule.
 */
private fun provideEndpoint(endpointSuffix: String) = "https://afeeds.example/radio-api/api/v3/$endpointSuffix/"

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
