/*
 * Sets up the FoodFessional Android client on top of PSApplication. onCreate builds the Dagger
 * ApplicationComponent from an AndroidModule bound to this application and a NetworkModule. It
 * stores the component in the companion's lateinit field, where other code reads it statically.
 * The other overrides give fixed answers to the base class's identity and feature queries, turning
 * shared screens on or off.
 */
package ru.zalmevia.mobile.foodfessional

import android.content.Intent

import ru.zalmevia.mobile.foodfessional.di.ApplicationComponent
import ru.zalmevia.mobile.foodfessional.di.DaggerApplicationComponent
import ru.zalmevia.mobile.foodfessional.di.module.AndroidModule
import ru.zalmevia.mobile.foodfessional.di.module.NetworkModule
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryActivity
import ru.zalmevia.mobile.patient.PSApplication

class FoodFessionalApplication : PSApplication() {

    override fun onCreate() {
        super.onCreate()
        // The field is lateinit, so any read before this assignment throws.
        applicationComponent = createApplicationComponent()
    }

    private fun createApplicationComponent(): ApplicationComponent =
        DaggerApplicationComponent.builder()
            .androidModule(AndroidModule(this))
            .networkModule(NetworkModule())
            .build()

    override fun getClientType(): Int = CLIENT_TYPE_FOOD_FESSIONAL_ANDROID

    override fun getClientPlatform(): String = "AndroidFoodFessional"

    override fun launchFoodDiaryActivity() {
        startActivity(Intent(applicationContext, FoodDiaryActivity::class.java).apply {
            // NEW_TASK is required here because the activity is started from the application
            // context rather than from an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    override fun isFoodFessional(): Boolean = true

    override fun forDoctis(): Boolean = true

    override fun isUseRateConsultation(): Boolean = true

    override fun isOnlySpecialists(): Boolean = true

    override fun isUseDataTab(): Boolean = false

    override fun isUseEsiaLogin(): Boolean = false

    override fun isShowMedicalTestsInfo(): Boolean = false

    override fun isShowPromotionBanners(): Boolean = false

    override fun getAppVersion() = "1.3.47"

    override fun getAppMetricaKey() = APP_METRICA_KEY

    override fun isShowCoronaVirus(): Boolean = false

    override fun isGrownupsAndChildrenFilter(): Boolean = false

    override fun isShowDisclaimerFirstConsultation(): Boolean = false

    // Многопользовательский вход
    override fun isMultiUsers(): Boolean = false



    companion object {

        /**
         * Set once in onCreate and shared by every user of the companion.
         */
        lateinit var applicationComponent: ApplicationComponent

        private const val APP_METRICA_KEY = "YOUR_APP_METRICA_KEY"

        // 11 - FoodFessional для Android
        private const val CLIENT_TYPE_FOOD_FESSIONAL_ANDROID = 11

    }

}
