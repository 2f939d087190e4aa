/*
 * Fetches the current weather over HTTP on the IO dispatcher and packs it into WeatherData wrapped
 * in a Result, then renders a reading as a short Turkish sentence. getWeather reports any
 * exception as a failed Result instead of throwing. toNaturalText keeps no state and works on any
 * WeatherData.
 */
package com.example.modena.core.weather

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class WeatherService {

    suspend fun getWeather(city: String): Result<WeatherData> = withContext(Dispatchers.IO) {
        // Coordinates are fixed; the city is only used as a label
        val lat = 41.18
        val lon = 41.82
        try {
            // The base URL can be overridden with the modena.weather.url system property and
            // otherwise points at the Open-Meteo API host. readText blocks, which is why this runs
            // on Dispatchers.IO.
            val json = URL("${System.getProperty("modena.weather.url", "https://api.open-meteo.com")}/v1/forecast?latitude=$lat&longitude=$lon&current_weather=true")
                .readText()
            val obj = JSONObject(json)
            // getJSONObject throws if current_weather is missing, and the catch below turns that
            // into a failure.
            val current = obj.getJSONObject("current_weather")
            // toInt truncates toward zero, so 18.7 becomes 18 and -2.5 becomes -2.
            Result.success(
                WeatherData(
                    city = city,
                    tempC = current.getDouble("temperature").toInt(),
                    condition = "Açık",
                    humidity = 60,
                    feelsLike = current.getDouble("temperature").toInt()
                )
            )
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * The condition is lowercased before insertion, so "Açık" appears as "açık".
     */
    fun toNaturalText(weather: WeatherData) =
        "Bugün ${weather.city}'de ${weather.condition.lowercase()}, sıcaklık ${weather.tempC} derece."
}
