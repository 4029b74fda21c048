/*
 * Checks sign-in end to end through the screen against the stub server: password, wrong password,
 * a second-factor account's emailed code, a code without a password, and sign-out across a
 * restart; one more test matches every committed R id to the runtime resource table.
 */
package co.za.valretra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test fun committedResourceIdsMatchTheBuiltTable() {
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // Android turns dots in style names into underscores in R, so a style field such as
            // Theme_App is looked up as Theme.App; other types use the field name unchanged.
            val name = field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name
            assertEquals("${type.simpleName}.$name", field.getInt(null), app.resources.getIdentifier(name, type.simpleName, app.packageName))
        }
    }

    @Test fun passwordSignInReachesHomeAndSurvivesARestart() {
        signIn()
        assertTrue(shows("Hi, Thandi Mokoena"))
        // Launching again after sign-in must still show the greeting, with no sign-in in between.
        launch()
        waitFor("Hi, Thandi Mokoena")
    }

    @Test fun wrongPasswordShowsTheServersErrorAndStays() {
        launch()
        waitFor("Password")
        type("Email", "thandi@example.com")
        type("Password", "nope")
        tap("Login")
        waitFor("Invalid email or password")
        assertFalse(shows("Hi, "))
    }

    @Test fun secondFactorAccountSignsInWithTheMailedCode() {
        launch()
        waitFor("Password")
        type("Email", "pieter@example.com")
        type("Password", "pass123")
        tap("Login")
        waitFor("Enter the code sent to pieter@example.com")
        // The stub's codes run from 100000 to 999999, so 000000 never matches; a rejected code is
        // kept, so the real one still works on the next try.
        type("Code", "000000")
        tap("Verify")
        waitFor("Invalid or expired code")
        type("Code", stub.users.first { it.email == "pieter@example.com" }.otp!!)
        tap("Verify")
        waitFor("Hi, Pieter van Wyk")
    }

    @Test fun magicLinkSignsInWithItsCode() {
        launch()
        waitFor("Password")
        type("Email", "thandi@example.com")
        tap("Email me a sign-in code")
        waitFor("Enter the code sent to")
        type("Code", stub.users.first { it.email == "thandi@example.com" }.otp!!)
        tap("Verify")
        waitFor("Hi, Thandi Mokoena")
    }

    @Test fun signOutReturnsToSignInAlsoAfterARestart() {
        signIn()
        tap("Profile")
        tap("Log out")
        waitFor("Password")
        launch()
        waitFor("Password")
        assertFalse(shows("Hi, "))
    }
}
