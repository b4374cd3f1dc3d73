/*
 * Gathers the context that goes with one chat reply. collect formats the local time and then,
 * depending on the config switches and location permission, reads the newest cached device
 * location, turns it into a place name through Geocoder and fetches the current weather for it
 * over HTTP. The place and weather steps each run inside runCatching, so a failure there leaves
 * only that text blank while the time is always filled. hint joins whatever is known with " · "
 * and gives an empty string when neither part is set.
 */
package com.sytedex.ex.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.sytedex.ex.data.AppConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The live context of a chat reply; a part that is off or fails stays blank. */
data class GeoWeatherContext(
    val timeText: String,
    val locationText: String = "",
    val weatherText: String = "",
) {
    /** The header's line under the name: the known place and weather. */
    val hint: String get() = listOf(locationText, weatherText).filter { it.isNotBlank() }.joinToString(" · ")

    companion object {
        /** Open-Meteo's keyless forecast API; a test points it at this machine. */
        var weatherBaseUrl = "https://api.open-meteo.com"

        // Created on the first weather call. The 8-second call timeout bounds the whole request,
        // so a slow forecast cannot hold up the reply for longer than that.
        private val http by lazy { OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build() }

        /**
         * Time always; the place only with 精确定位 on and location permission granted; the weather
         * only with 天气 on and a place known.
         */
        suspend fun collect(context: Context, config: AppConfig): GeoWeatherContext = withContext(Dispatchers.IO) {
            // Locale.CHINA gives Chinese month and weekday words, and HH runs the hour from 00 to
            // 23.
            val time = SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", Locale.CHINA).format(Date())
            // The weather needs these coordinates too, so turning 精确定位 off also turns the weather
            // off.
            val location = if (config.preciseLocation) lastKnownLocation(context) else null
            GeoWeatherContext(
                timeText = time,
                locationText = location?.let { runCatching { placeName(context, it) }.getOrDefault("") }.orEmpty(),
                weatherText = location?.takeIf { config.weatherEnabled }?.let { runCatching { weather(it) }.getOrDefault("") }.orEmpty(),
            )
        }

        private fun lastKnownLocation(context: Context): Location? {
            // Either fine or coarse permission is enough. Without both there is no place and so no
            // weather.
            val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            if (!granted) return null
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            // Only enabled providers are asked, and a provider that throws is skipped. The fix
            // with the largest time wins, and the result is null when no provider has a cached
            // fix.
            return manager.getProviders(true)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
        }

        /** A place name where Geocoder gives one, else the coordinates. */
        private fun placeName(context: Context, location: Location): String {
            @Suppress("DEPRECATION")
            val address = Geocoder(context, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            // distinct drops a name repeated across levels, so a city that is both its own area
            // and its locality appears once.
            val name = listOfNotNull(address?.adminArea, address?.locality, address?.subLocality).distinct().joinToString("")
            // Locale.US keeps a dot as the decimal mark, so the coordinates read like 31.2304,
            // 121.4737 whatever the device language is.
            return name.ifBlank { String.format(Locale.US, "%.4f, %.4f", location.latitude, location.longitude) }
        }

        private fun weather(location: Location): String {
            val url = weatherBaseUrl.trimEnd('/') +
                String.format(Locale.US, "/v1/forecast?latitude=%.4f&longitude=%.4f&current_weather=true", location.latitude, location.longitude)
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return ""
                // A body without current_weather throws here, and collect's runCatching turns that
                // into a blank weather text.
                val current = JSONObject(response.body?.string().orEmpty()).getJSONObject("current_weather")
                // A missing code becomes -1 and reads as the generic 天气. The temperature is
                // rounded, so 11.6 becomes 12°C.
                return "${describe(current.optInt("weathercode", -1))} ${current.getDouble("temperature").roundToInt()}°C"
            }
        }

        /** WMO weather codes, as Open-Meteo gives them. */
        private fun describe(code: Int): String = when (code) {
            0 -> "晴"
            1, 2 -> "多云"
            3 -> "阴"
            45, 48 -> "雾"
            in 51..57 -> "毛毛雨"
            in 61..67, in 80..82 -> "雨"
            in 71..77, 85, 86 -> "雪"
            in 95..99 -> "雷雨"
            else -> "天气"
        }
    }
}
