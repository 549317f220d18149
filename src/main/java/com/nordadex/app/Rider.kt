/*
 * Immutable snapshot of one rider's position, timestamp, optional motion readings and trail of
 * coordinate pairs.
 */
package com.nordadex.app

data class Rider(
    val name: String,
    val group: String,
    val lat: Double,
    val lng: Double,
    val ts: Double,
    val heading: Double?,
    val altitude: Double?,
    val speed: Double?,
    val accuracy: Double?,
    val maxSpeed: Double?,
    val trail: List<Pair<Double, Double>>
)
