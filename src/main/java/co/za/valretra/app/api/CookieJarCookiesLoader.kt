package co.za.valretra.app.api

import kotlinx.coroutines.flow.first
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Seed the in-memory jar from DataStore exactly once at construction; every subsequent request
 * mutates [ApiCookieJar.cookies] synchronously and the whole set is written back, so no request
 * ever suspends on disk IO to load cookies.
 */
internal class CookieJarCookiesLoader(private val client: ApiClient) {
    suspend operator fun invoke(): MutableList<Cookie> {
        val prefs = client.appContext.dataStore.data.first()
        val stored = prefs[COOKIES_KEY].orEmpty()
        // Cookie.parse needs a base URL for domain and path defaults; without one, nothing loads.
        val httpUrl = ApiClient.BASE_URL.toHttpUrlOrNull() ?: return mutableListOf()
        // Stored strings that no longer parse are dropped silently.
        return stored.mapNotNull { Cookie.parse(httpUrl, it) }.toMutableList()
    }
}
