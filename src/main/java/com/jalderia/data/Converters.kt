/*
 * Lets Room store TripState as its enum name text and read it back.
 */
package com.jalderia.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun toTripState(value: String): TripState = TripState.valueOf(value)

    @TypeConverter
    fun fromTripState(state: TripState): String = state.name
}
