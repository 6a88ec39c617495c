/*
 * One product in a meal, with a nullable id and serving size and an integer unit code.
 */
package ru.zalmevia.mobile.foodfessional.api.models

class Product(
    val id: Long?,
    var title: String,
    var servingSize: Int?,
    var unit: Int
)
