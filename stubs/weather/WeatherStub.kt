// Stand-in for the weather service (api.open-meteo.com), which this machine can't reach: a small
// HTTP server on 127.0.0.1 that answers /v1/forecast with the current temperature, computed from the
// request's latitude and the current month. WeatherService is pointed at it with the system
// property modena.weather.url.
package com.example.modena.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round

object WeatherStub {

    /** Starts on a free port and returns the server; its base address is http://127.0.0.1:port. */
    fun start(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/forecast") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&")
                .associate { it.substringBefore("=") to it.substringAfter("=", "") }
            val latitude = query["latitude"]?.toDoubleOrNull()
            // current_weather here holds only temperature and is sent even when the query does not
            // ask for it, while Open-Meteo adds wind, weather code and time, and sends the block
            // only when asked.
            val body = if (latitude == null) """{"error":true,"reason":"latitude missing"}"""
                else """{"latitude":$latitude,"current_weather":{"temperature":${temperature(latitude, Calendar.getInstance().get(Calendar.MONTH) + 1)}}}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (latitude == null) 400 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** Colder away from the equator; warmest in July in the north and in January in the south. */
    fun temperature(latitude: Double, month: Int): Double {
        val seasonal = 10 * cos(2 * PI * (month - 7) / 12.0) * (if (latitude >= 0) 1 else -1)
        return round((28 - 0.45 * abs(latitude) + seasonal) * 10) / 10
    }
}
