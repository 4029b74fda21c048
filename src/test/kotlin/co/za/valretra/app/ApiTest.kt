package co.za.valretra.app

import co.za.valretra.app.api.ApiClient
import co.za.valretra.app.api.LoginResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {
    @Test fun loginResultsFollowTheServersAnswer() = runBlocking {
        val api = ApiClient(app)
        assertEquals(LoginResult.Error("Invalid email or password"), api.loginPassword("thandi@example.com", "wrong"))
        assertEquals(LoginResult.NeedsOtp, api.loginPassword("pieter@example.com", "pass123"))
        assertEquals(LoginResult.Authenticated, api.loginPassword("thandi@example.com", "pass123"))
    }

    @Test fun aRefusedCsrfTokenIsRetriedOnceWithAFreshOne() = runBlocking {
        val api = ApiClient(app)
        api.loginPassword("thandi@example.com", "pass123")
        val fix = mapOf("firm" to "f1", "lat" to "-26.1", "lng" to "28.05")
        assertTrue(api.postForm("/valretra/api/me/location", fix))
        stub.expireCsrfTokens()
        assertTrue(api.postForm("/valretra/api/me/location", fix))
        assertEquals(2, stub.locations.size)
    }

    @Test fun everyApiClientSharesTheSessionUntilLogout() = runBlocking {
        val first = ApiClient(app)
        first.loginPassword("thandi@example.com", "pass123")
        assertEquals("thandi@example.com", ApiClient(app).fetchMeJson()!!.getJSONObject("user").getString("email"))
        first.logout()
        assertNull(ApiClient(app).fetchMeJson())
    }
}
