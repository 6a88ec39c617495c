/*
 * Exposes the PSApplication passed in, plus its context and resources, as Dagger bindings; none is
 * scoped, so each request reads from the application.
 */
package ru.zalmevia.mobile.foodfessional.di.module

import android.content.Context
import android.content.res.Resources

import dagger.Module
import dagger.Provides

import ru.zalmevia.mobile.patient.PSApplication

@Module
open class AndroidModule(private val application: PSApplication) {

    @Provides
    fun provideApplication() = application

    @Provides
    fun provideApplicationContext(): Context = application.applicationContext

    @Provides
    fun provideResources(): Resources = application.resources
}
