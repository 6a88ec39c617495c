/*
 * Keeps, in private shared preferences, a flag saying whether the next consultation is the first
 * one.
 */
package ru.zalmevia.mobile.patient.createrequest.helpers

import android.content.Context
import android.content.SharedPreferences

class ConsultationSettingsDataSource(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun setIsFirstConsultation(value: Boolean) {
        sharedPreferences.edit()
            .putBoolean(KEY_IS_FIRST_CONSULTATION, value)
            .apply()
    }

    val isFirstConsultation: Boolean get() {
        // Gives true until setIsFirstConsultation has stored a value.
        return sharedPreferences.getBoolean(KEY_IS_FIRST_CONSULTATION, true)
    }

    companion object {
        private const val FILE_NAME = "consultation_settings"
        private const val KEY_IS_FIRST_CONSULTATION = "is_first_consultation"
    }
}
