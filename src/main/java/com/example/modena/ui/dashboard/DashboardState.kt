/*
 * These are the dashboard's screen states. Only Success carries an outfit and weather; Error
 * carries a message to display.
 */
package com.example.modena.ui.dashboard

import com.example.modena.core.ai.OutfitResult
import com.example.modena.core.weather.WeatherData

sealed class DashboardState {
    object Loading      : DashboardState()
    object EmptyProfile : DashboardState()

    data class Success(
        val outfit      : OutfitResult,
        val weatherText : String,
        val weatherData : WeatherData?
    ) : DashboardState()

    data class Error(val message: String) : DashboardState()
}
