/*
 * One meal entry of a diary day with its products. isOpened is annotated so that Gson skips it in
 * both directions.
 */
package ru.zalmevia.mobile.foodfessional.api.models

import com.google.gson.annotations.Expose

class FoodItem(
    var id: Long?,
    var title: String,
    var time: String,
    var hunger: Int,
    val products: MutableList<Product>,
    @Expose(serialize = false, deserialize = false)
    var isOpened: Boolean = false
)
