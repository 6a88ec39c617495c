/*
 * One diary day: its date string, optional comment and meal items.
 */
package ru.zalmevia.mobile.foodfessional.api.models

class DayInfo (val date: String,
                                     var comment: String?,
                                     var items: MutableList<FoodItem>
)
