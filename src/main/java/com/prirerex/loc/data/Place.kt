package com.prirerex.loc.data

/** A search result; lat/lon are WGS-84. */
data class Place(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val source: String,
    val category: String = "",
)
