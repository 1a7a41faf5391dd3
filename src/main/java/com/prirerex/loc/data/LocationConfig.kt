package com.prirerex.loc.data

/** The location last set (WGS-84); 0.0 when none is. */
data class LocationConfig(val lat: Double, val lon: Double)
