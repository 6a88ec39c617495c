/*
 * Maps the integer unit codes of diary products to enum constants and to localized labels.
 */
package ru.zalmevia.mobile.foodfessional.api.models

import android.content.Context

import ru.zalmevia.mobile.foodfessional.R

enum class FoodDiaryUnitType(val num: Int) {
    GRAM(0), MILLILITER(1), PIECE(2), UNKNOWN(-1);

    companion object {

        /**
         * Any code other than 0, 1 or 2 gives UNKNOWN. For example, fromValue(5) returns UNKNOWN
         * instead of throwing.
         */
        fun fromValue(value: Int): FoodDiaryUnitType {
            return if (value == GRAM.num) {
                GRAM
            } else if (value == MILLILITER.num) {
                MILLILITER
            } else if (value == PIECE.num) {
                PIECE
            } else
                UNKNOWN
        }

        /**
         * Works on the raw code, not the enum. PIECE maps to the count string, and unknown codes
         * give an empty string.
         */
        fun getStringRepresentation(value: Int, context: Context): String {
            return if (value == GRAM.num) {
                context.getString(R.string.gram)
            } else if (value == MILLILITER.num) {
                context.getString(R.string.milliliter)
            } else if (value == PIECE.num) {
                context.getString(R.string.count)
            } else
                ""
        }

    }
}
