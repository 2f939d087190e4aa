/*
 * Immutable value holder for one weather reading, built by WeatherService.getWeather.
 */
package com.example.modena.core.weather

data class WeatherData(
    val city: String,
    val tempC: Int,
    val condition: String,
    val humidity: Int,
    val feelsLike: Int
)
