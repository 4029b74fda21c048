package co.za.valretra.app

import co.za.valretra.app.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {
    @Test fun aRefusedCsrfTokenIsRetriedOnceWithAFreshOne() = runBlocking {
        val api = ApiClient(app)
        api.loginPassword("thandi@example.com", "pass123")
        assertTrue(api.setDiscipline("police", null))
        stub.expireCsrfTokens()
        assertTrue(api.setDiscipline("fire", null))
        assertEquals("fire", stub.users.first { it.email == "thandi@example.com" }.json.getString("discipline_code"))
    }

    @Test fun aSignOutTheServerRefusesStillDropsTheSessionOfThisClient() = runBlocking {
        val api = ApiClient(app)
        api.loginPassword("thandi@example.com", "pass123")
        assertTrue(api.setDiscipline("police", null))
        stub.expireCsrfTokens()
        api.logout()
        assertNotNull(stub.sessions.values.firstOrNull { it.user?.email == "thandi@example.com" })
        assertNull(api.fetchMeJson())
    }
}
