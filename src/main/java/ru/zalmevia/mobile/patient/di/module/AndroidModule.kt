/*
 * Exposes the application passed in at component creation, its application Context and its
 * Resources to the Dagger graph.
 */
package ru.zalmevia.mobile.patient.di.module

import android.content.Context
import android.content.res.Resources
import dagger.Module
import dagger.Provides
import ru.zalmevia.mobile.patient.PSApplication

@Module
open class AndroidModule(private val application: PSApplication) {

    /**
     * The inferred return type PSApplication is the binding key that NetworkModule asks for.
     */
    @Provides
    fun provideApplication() = application

    @Provides
    fun provideApplicationContext(): Context = application.applicationContext

    @Provides
    fun provideResources(): Resources = application.resources

}
