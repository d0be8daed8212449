/*
 * Tests of ProfileClient and Net covering the rating ladder, unlock expiry parsing, the
 * adult-content gate, repair of rejected device auth, profile list states, PIN lockout and
 * Net.raw's status reporting. The device tests seed deviceId and deviceToken straight into the
 * blazing preferences, then check what ProfileClient wrote back. iso renders whole seconds in UTC,
 * and adult builds an adult-capped profile whose kids and allow flags the gate test varies.
 */
package com.torradex.blazingtv

import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ProfileRulesTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("blazing", 0)

    /**
     * The pattern has no milliseconds, so only whole-second times survive the round trip through
     * parseUnlockExpiry.
     */
    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    private fun adult(kids: Boolean = false, allow: Boolean = true) =
        ProfileClient.Profile("p-x", "X", null, kids, true, "adult", allow, "")

    @Test
    fun ratingLadderAdmitsUpToTheCapAndUnknownRatingsExceptForKids() {
        // The first argument is the cap and the second is the title's rating. Ratings up to the
        // cap pass, an unknown cap refuses everything, and a blank rating passes a teen cap, but
        // unrated is refused under a general cap.
        assertTrue(ProfileClient.ratingAllowed("teen", "general"))
        assertTrue(ProfileClient.ratingAllowed("teen", "teen"))
        assertFalse(ProfileClient.ratingAllowed("teen", "mature"))
        assertTrue(ProfileClient.ratingAllowed("adult", "adult"))
        assertFalse(ProfileClient.ratingAllowed("bogus", "general"))
        assertTrue(ProfileClient.ratingAllowed("teen", ""))
        assertFalse(ProfileClient.ratingAllowed("general", "unrated"))
    }

    @Test
    fun unlockExpiryParsesIsoFormsAndRejectsTheRest() {
        // t is the instant the Z form parses to. The same instant written with a +05:30 offset or
        // a colonless +0000 parses equal, and fractional seconds add 500 ms. An impossible month,
        // free text or null all give 0.
        val t = 1893456000000L
        assertEquals(t, ProfileClient.parseUnlockExpiry("2030-01-01T00:00:00Z"))
        assertEquals(t + 500, ProfileClient.parseUnlockExpiry("2030-01-01T00:00:00.500Z"))
        assertEquals(t, ProfileClient.parseUnlockExpiry("2030-01-01T05:30:00+05:30"))
        assertEquals(t, ProfileClient.parseUnlockExpiry("2030-01-01T00:00:00+0000"))
        assertEquals(0L, ProfileClient.parseUnlockExpiry("2030-13-01T00:00:00Z"))
        assertEquals(0L, ProfileClient.parseUnlockExpiry("tomorrow"))
        assertEquals(0L, ProfileClient.parseUnlockExpiry(null))
    }

    @Test
    fun adultGateNeedsAnAdultProfileAndAVerifiedUnexpiredUnlock() {
        val now = System.currentTimeMillis()
        // Rounded down to a whole second so that iso(until) parses back to exactly until.
        val until = now / 1000 * 1000 + 60_000
        ProfileClient.activeProfile = adult()
        ProfileClient.rememberVerifiedUnlock("ut-1", iso(until))
        // The wrong token grants nothing and, as the assert below shows, consumes the remembered
        // one, so the later ut-1 activation finds nothing.
        ProfileClient.activateVerifiedUnlock("ut-other")
        assertFalse(ProfileClient.canShowAdultAt(now))
        ProfileClient.activateVerifiedUnlock("ut-1")
        assertNull("any activation consumes the remembered token", ProfileClient.unlockToken)

        ProfileClient.rememberVerifiedUnlock("ut-1", null)
        ProfileClient.activateVerifiedUnlock("ut-1")
        assertNull("no expiry, no unlock", ProfileClient.unlockToken)

        ProfileClient.rememberVerifiedUnlock("ut-2", iso(until))
        ProfileClient.activateVerifiedUnlock("ut-2")
        assertEquals("ut-2", ProfileClient.unlockTokenAt(now))
        assertTrue(ProfileClient.canShowAdultAt(now))
        // The expiry is exclusive: at exactly until the gate is closed. That check also drops the
        // token, so asking again at now finds nothing.
        assertFalse(ProfileClient.canShowAdultAt(until))
        assertNull("an expired token is dropped", ProfileClient.unlockTokenAt(now))

        // The token is remembered afresh each pass because activation consumes it. Only the plain
        // adult profile opens the gate; a kids profile or one with allow off doesn't.
        for (p in listOf(adult(kids = true), adult(allow = false), adult())) {
            ProfileClient.rememberVerifiedUnlock("ut-3", iso(until))
            ProfileClient.activeProfile = p
            ProfileClient.activateVerifiedUnlock("ut-3")
            assertEquals(p.toString(), p == adult(), ProfileClient.canShowAdultAt(now))
        }
        ProfileClient.activeProfile = adult()
        // Assigning activeProfile, even to an equal profile, clears the active unlock.
        assertFalse("switching profile drops the unlock", ProfileClient.canShowAdult())
    }

    @Test
    fun rejectedDeviceAuthIsRepairedByRegisteringAgain() {
        // 401 always repairs. A 404 repairs only when the JSON error reads unknown device in any
        // letter case; a 403, or a 404 whose body isn't JSON, doesn't.
        assertTrue(ProfileClient.shouldRepairDeviceAuth(401, null))
        assertTrue(ProfileClient.shouldRepairDeviceAuth(404, """{"error":"Unknown device"}"""))
        assertFalse(ProfileClient.shouldRepairDeviceAuth(404, """{"error":"profile not found"}"""))
        assertFalse(ProfileClient.shouldRepairDeviceAuth(404, "not json"))
        assertFalse(ProfileClient.shouldRepairDeviceAuth(403, """{"error":"unknown device"}"""))

        assertEquals(200, ProfileClient.deviceRequest(app, "GET", "/profiles").first)
        // A stale token should lead to registering again: the retried request returns 200 with the
        // progress body, and a new token is stored.
        prefs.edit().putString("deviceToken", "dt-stale").commit()
        val (status, body) = ProfileClient.deviceRequest(app, "GET", "/profiles/p-alex/progress")
        assertEquals(200, status)
        assertTrue(body!!, "progress" in body)
        assertNotEquals("dt-stale", prefs.getString("deviceToken", null))

        // An unknown deviceId is replaced by a fresh one, both when a token is stored and, through
        // listProfiles, when none is.
        prefs.edit().putString("deviceId", "dev-gone").putString("deviceToken", "dt-gone").commit()
        assertEquals(200, ProfileClient.deviceRequest(app, "GET", "/profiles").first)
        assertNotEquals("dev-gone", prefs.getString("deviceId", null))

        prefs.edit().putString("deviceId", "dev-gone").remove("deviceToken").commit()
        assertTrue(ProfileClient.listProfiles(app) is ProfileClient.ListResult.Ok)
        assertNotEquals("dev-gone", prefs.getString("deviceId", null))
    }

    @Test
    fun profileListIsPendingForAnUnapprovedDeviceAndUnreachableOffline() {
        prefs.edit().putString("deviceId", "dev-pending").commit()
        // For dev-pending the list is PendingApproval carrying that id. With prefs cleared and
        // offline it is Unreachable, Home shows the error, and the guest button activates
        // LOCAL_DEFAULT_ID.
        assertEquals(ProfileClient.ListResult.PendingApproval("dev-pending"), ProfileClient.listProfiles(app))
        prefs.edit().clear().commit()
        offline {
            assertEquals(ProfileClient.ListResult.Unreachable, ProfileClient.listProfiles(app))
            val home = launch<HomeActivity>()
            assertTrue(screen(home), "Couldn't reach the profile server." in screen(home))
            click(home, "Continue as Guest")
            assertEquals(ProfileClient.LOCAL_DEFAULT_ID, ProfileClient.activeProfile?.id)
        }
    }

    @Test
    fun wrongPinsCountDownThenLockEvenTheRightPin() {
        useProfile("p-alex")
        // Each wrong PIN lowers attemptsLeft by one, and the third locks with a lockedUntil in the
        // future.
        assertEquals(ProfileClient.VerifyResult(false, attemptsLeft = 2), ProfileClient.verifyPin(app, "p-alex", "0000"))
        assertEquals(1, ProfileClient.verifyPin(app, "p-alex", "0000").attemptsLeft)
        val locked = ProfileClient.verifyPin(app, "p-alex", "0000")
        assertEquals(0, locked.attemptsLeft)
        assertTrue(ProfileClient.parseUnlockExpiry(locked.lockedUntil) > System.currentTimeMillis())
        val pin = Robolectric.buildActivity(PinActivity::class.java, PinActivity.intent(app, "p-alex", "Alex")).setup().get()
        (find(pin.window.decorView) { it is EditText } as EditText).setText("1234")
        click(pin, "OK")
        assertTrue(screen(pin), "Too many tries. Locked until ${locked.lockedUntil}." in screen(pin))
        assertFalse(pin.isFinishing)
        ProfileClient.activateVerifiedUnlock("anything")
        assertNull(ProfileClient.unlockToken)
    }

    @Test
    fun netReturnsStatusAndBodyOfEveryAnswerAndZeroWhenNothingWasSent() {
        // raw returns the status and body of every answer, 404 included. lastFailure is null after
        // a success and reads HTTP plus the status after an error status, while getText and
        // postJson give null for failed requests.
        val ok = Net.raw("POST", "https://server.example/agent/register", JSONObject().put("model", "tv"))
        assertEquals(200, ok.first)
        assertNotNull(JSONObject(ok.second!!).optString("deviceToken").ifEmpty { null })
        assertNull(Net.lastFailure())
        val missing = Net.raw("GET", "https://server.example/profiles?deviceId=dev-nobody", null)
        assertEquals(404, missing.first)
        assertEquals("unknown device", JSONObject(missing.second!!).getString("error"))
        assertEquals("HTTP 404", Net.lastFailure())
        assertNull(Net.getText("https://server.example/profiles?deviceId=dev-nobody"))
        assertNull(Net.postJson("https://server.example/agent/register", JSONObject()))
        offline {
            // When no request was sent, raw gives 0 and null, and lastFailure starts with the
            // exception's simple class name.
            assertEquals(0 to null, Net.raw("GET", "https://server.example/profiles", null))
            assertTrue(Net.lastFailure()!!.startsWith("UnknownHostException"))
        }
    }
}
