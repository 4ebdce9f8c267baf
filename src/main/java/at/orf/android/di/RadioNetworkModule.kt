package at.orf.android.di

import android.content.Context
import androidx.preference.PreferenceManager
import at.orf.android.api.RadioApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val radioNetworkModule = module {
    // The one client and the one Gson that every Retrofit interface and repository gets.
    single { provideOkHttpClient() }
    single { provideGson() }
    // The preference KEY_RADIO_API_BASEURL overrides the default. Being a single, the value is
    // read once on first use, so a changed setting applies only to a new process.
    single(named("radioEndpoint")) {
        val context: Context = get()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // A stored value must end in "/" too, or Retrofit's baseUrl rejects it when RadioApi is
        // first requested.
        sp.getString("KEY_RADIO_API_BASEURL", provideRadioEndpoint())!!
    }
    single {
        provideRadioRestInterface(
            endpoint = get(named("radioEndpoint")),
            okHttpClient = get(),
            gson = get(),
        )
    }
}

/**
 * Retrofit requires a base URL that ends in "/".
 */
private fun provideRadioEndpoint() = "https://aradio.example/radio-api/api/v1/tirol/"

fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

/**
 * Without this adapter Gson would handle DateTime reflectively, field by field, instead of as one
 * string.
 */
fun provideGson(): Gson = GsonBuilder()
    .registerTypeAdapter(DateTime::class.java, DateTimeTypeAdapter())
    .create()

fun provideRadioRestInterface(
    endpoint: String,
    okHttpClient: OkHttpClient,
    gson: Gson,
): RadioApi = Retrofit.Builder()
    .baseUrl(endpoint)
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()
    .create(RadioApi::class.java)

/**
 * Joda DateTime as an ISO-8601 string with offset, e.g. "2024-03-15T05:00:00+01:00"; parsing keeps
 * the offset the string gives. Writes with milliseconds, so values stored in the preferences read
 * back unchanged. null and "" read as null.
 */
class DateTimeTypeAdapter : TypeAdapter<DateTime>() {
    override fun write(out: JsonWriter, value: DateTime?) {
        if (value == null) {
            out.nullValue()
        } else {
            // The output always has milliseconds and the value's own offset, which DateTime.parse
            // reads back.
            out.value(ISODateTimeFormat.dateTime().print(value))
        }
    }

    override fun read(reader: JsonReader): DateTime? {
        // The null token has to be consumed, or the reader stays on it and the next read fails.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val text = reader.nextString()
        // An empty string counts as a missing value, not as a parse error.
        if (text.isEmpty()) return null
        return try {
            DateTime.parse(text)
        } catch (e: IllegalArgumentException) {
            // Rethrown as JsonSyntaxException so Gson's callers see a malformed-JSON error rather
            // than a raw IllegalArgumentException.
            throw JsonSyntaxException("Not an ISO-8601 date: $text", e)
        }
    }
}
