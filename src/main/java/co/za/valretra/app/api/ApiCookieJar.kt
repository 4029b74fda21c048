package co.za.valretra.app.api

import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class ApiCookieJar(private val client: ApiClient) : CookieJar {
    @Volatile
    var cookies: MutableList<Cookie> = runBlocking {
        CookieJarCookiesLoader(client).invoke()
    }

    // OkHttp calls the jar from several threads at once, so the list is only touched under its
    // lock.
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.filter { it.matches(url) }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        for (c in newCookies) {
            // Replacement is keyed by name only, so a new cookie overrides any same-named one
            // whatever its domain or path. One that has already expired only deletes.
            cookies.removeAll { it.name == c.name }
            if (c.expiresAt > System.currentTimeMillis()) cookies.add(c)
        }
        // Persist the whole jar to DataStore, blocking until it is written.
        runBlocking {
            CookieJarSaveFromResponseAction(client, this@ApiCookieJar).invoke()
        }
    }
}
