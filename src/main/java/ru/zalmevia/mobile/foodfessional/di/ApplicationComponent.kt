/*
 * Dagger component built from the Android and network modules; its one entry point fills the
 * @Inject fields of FoodDiaryActivity.
 */
package ru.zalmevia.mobile.foodfessional.di

import dagger.Component

import javax.inject.Singleton

import ru.zalmevia.mobile.foodfessional.di.module.AndroidModule
import ru.zalmevia.mobile.foodfessional.di.module.NetworkModule
import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryActivity

@Singleton
@Component(modules = [
    AndroidModule::class,
    NetworkModule::class
])
interface ApplicationComponent {

    fun inject(foodDiaryActivity: FoodDiaryActivity)
}
