package com.meldalin.sdk.api

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.meldalin.BuildConfig
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.utils.Session
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the backend client. The base URL is a setting: the system property
 * "meldalin.api.url" (tests and the start command point it at the local backend), else
 * BuildConfig.API_URL.
 */
object ApiConfig {

    @JvmStatic
    fun baseUrl(): String {
        val url = System.getProperty("meldalin.api.url") ?: BuildConfig.API_URL
        // Retrofit needs a base URL ending in "/".
        return if (url.endsWith("/")) url else "$url/"
    }

    @JvmStatic
    fun createApi(session: Session): MeldalinApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                // The token is read on every request, so a sign-in or sign-out takes effect at once.
                // Sent without quotes, as the app sends the token everywhere else.
                val token = session.token?.replace("\"", "") ?: ""
                if (token.isNotEmpty()) {
                    builder.header("Authorization", "Bearer $token")
                }
                chain.proceed(builder.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(MeldalinApi::class.java)
    }
}
