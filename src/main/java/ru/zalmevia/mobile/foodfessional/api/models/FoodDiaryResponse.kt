/*
 * Wraps the list of days that getFoodDiary deserializes.
 */
package ru.zalmevia.mobile.foodfessional.api.models

class FoodDiaryResponse(val days: MutableList<DayInfo>)
