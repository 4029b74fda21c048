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

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.filter { it.matches(url) }

    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        for (c in newCookies) {
            // Replacement is keyed by name only, so a new cookie overrides any same-named one
            // whatever its domain or path.
            cookies.removeAll { it.name == c.name }
            cookies.add(c)
        }
        // Persist the whole jar to DataStore, blocking until it is written.
        runBlocking {
            CookieJarSaveFromResponseAction(client, this@ApiCookieJar).invoke()
        }
    }
}
