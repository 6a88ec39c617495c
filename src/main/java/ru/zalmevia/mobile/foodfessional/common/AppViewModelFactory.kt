/*
 * Builds view models for ViewModelProvider by returning an instance from the injected Provider for
 * the one class it supports.
 */
package ru.zalmevia.mobile.foodfessional.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import javax.inject.Inject
import javax.inject.Provider

import ru.zalmevia.mobile.foodfessional.fooddiary.FoodDiaryViewModel

class AppViewModelFactory @Inject constructor(
    private val foodDiaryViewModel: Provider<FoodDiaryViewModel>
) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds because the only matching branch requires T to be
     * FoodDiaryViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            when {
                // The comparison is exact, so a subclass of FoodDiaryViewModel falls to the else
                // branch and throws.
                modelClass == FoodDiaryViewModel::class.java -> foodDiaryViewModel.get() as T
                else -> throw RuntimeException("unsupported view model class: $modelClass")
            }
}
