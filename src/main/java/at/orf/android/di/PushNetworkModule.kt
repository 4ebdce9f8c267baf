/*
 * Registers the push service's Retrofit interface with Koin. The base URL is read from shared
 * preferences and registered under a named qualifier, then combined with the OkHttpClient and Gson
 * from the graph. A fixed application-name string is also registered under its own qualifier.
 */
package at.orf.android.di

import android.content.Context
import androidx.preference.PreferenceManager
import at.orf.android.api.PushApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val pushNetworkModule = module {
    single(named("pushEndpoint")) { provideEndpoint(get()) }
    single(named("pushApplicationName")) { providePushApplicationName() }
    single {
        providePushRestInterface(
            endpoint = get(named("pushEndpoint")),
            okHttpClient = get(),
            gson = get(),
        )
    }
}

private fun providePushApplicationName(): String = "tirol.example"

private fun provideEndpoint(context: Context): String = PreferenceManager.getDefaultSharedPreferences(context)
    .getString("KEY_PUSH_API_BASEURL", "https://apush.example/Push.WebApi/")!!

fun providePushRestInterface(
    endpoint: String,
    okHttpClient: OkHttpClient,
    gson: Gson,
): PushApi = Retrofit.Builder()
    .baseUrl(endpoint)
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()
    .create(PushApi::class.java)
