/*
 * Declares the Retrofit suspend endpoints for the food diary. getFoodDiary returns a patient's
 * days between two date strings and throws on a non-2xx reply, because it returns the body
 * directly. The write and delete calls return Response, so callers must check the status
 * themselves.
 */
package ru.zalmevia.mobile.foodfessional.api

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.zalmevia.mobile.foodfessional.api.models.FoodDiaryResponse
import ru.zalmevia.mobile.foodfessional.api.models.FoodItem

interface ApiService {

    @GET("/api/food-diary/{patientId}")
    suspend fun getFoodDiary(@Path("patientId") patientId: Long,
                             @Query("StartDate") startDate: String,
                             @Query("EndDate") endDate: String
    ): FoodDiaryResponse

    @POST("/api/food-diary/add-or-update")
    suspend fun addOrUpdateFoodDiary(@Query("date") date: String, @Body params: RequestBody): Response<Void>

    @POST("/api/food-diary/item/add-or-update")
    suspend fun addOrUpdateFoodItem(@Query("date") date: String, @Body foodItem: FoodItem): Response<FoodItem>

    @DELETE("/api/food-diary/item/{itemId}")
    suspend fun deleteFoodItem(@Path("itemId") itemId: Long): Response<Void>

}
