/*
 * Passes food diary reads and writes straight through to the injected ApiService, with no caching,
 * mapping or error handling of its own.
 */
package ru.zalmevia.mobile.foodfessional.api.repository

import javax.inject.Inject

import okhttp3.RequestBody

import retrofit2.Response

import ru.zalmevia.mobile.foodfessional.api.ApiService
import ru.zalmevia.mobile.foodfessional.api.models.FoodDiaryResponse
import ru.zalmevia.mobile.foodfessional.api.models.FoodItem

/**
 * Each method suspends, so it must be called from a coroutine, and any exception from ApiService
 * reaches the caller unchanged.
 */
class DataRepository @Inject constructor(private val apiService: ApiService) {

    suspend fun getFoodDiary(patientId: Long, startDate: String, endDate: String): FoodDiaryResponse =
            apiService.getFoodDiary(patientId, startDate, endDate)

    /**
     * Returns the raw Retrofit Response, so callers must check the HTTP status themselves.
     */
    suspend fun addOrUpdateFoodDiary(date: String, body: RequestBody): Response<Void> =
            apiService.addOrUpdateFoodDiary(date, body)

    suspend fun addOrUpdateFoodItem(date: String, foodItem: FoodItem): Response<FoodItem> =
            apiService.addOrUpdateFoodItem(date,foodItem)

    suspend fun deleteFoodItem(itemId: Long): Response<Void> =
            apiService.deleteFoodItem(itemId)

}
