/*
 * Checks the version check made at start against a local force-update server. It covers an
 * optional update that can be postponed, a forced update that leads to the store, refused or
 * incomplete replies, and a version that needs no update.
 */
package com.lordavik.android2

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View

import com.lordavik.android2.Host.idleUntil
import com.lordavik.android2.Host.network

import forceupdate.ForceUpdateServer

import kotlinx.android.synthetic.main.activity_main.webView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private var server: ForceUpdateServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /** Starts the app with the stand-in serving the release, and runs until it shows something */
    private fun check(version: Int, isForceUpdate: String): MainActivity {
        // A server that is already running is reused, so tests can start one with a special status
        // or message first, and a second check uses the same server.
        if (server == null) server = ForceUpdateServer(version, isForceUpdate, "Version $version is out").start()
        val activity = Host.start()
        network(true)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true || shadowOf(activity.webView).lastLoadedUrl != null }
        return activity
    }

    @Test
    fun alertUntilLaterIsTapped() {
        val activity = check(17, "1")
        // This is the form body the app posts to the server.
        assertEquals("platform=android_clone&", server!!.lastRequest)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Version 17 is out", shadowOf(alert).message)
        assertEquals("Update", alert.getButton(AlertDialog.BUTTON_POSITIVE).text)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping Later stores LATER_CLICKED in MOON_BOOK and loads the site.
        assertTrue(activity.getSharedPreferences("MOON_BOOK", Context.MODE_PRIVATE).getBoolean("LATER_CLICKED", false))
        assertEquals(BuildConfig.BASE_URL, shadowOf(activity.webView).lastLoadedUrl)

        // On the next launch with that flag set, no alert appears and only the earlier dialog has
        // ever been shown.
        val next = check(17, "1")
        assertEquals(BuildConfig.BASE_URL, shadowOf(next.webView).lastLoadedUrl)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun forcedUpdateShowsOneAlertThatOpensTheStore() {
        val activity = check(17, "2")
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // In a forced update the negative button is hidden, so the only choice is to update from
        // the store.
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse("market://details?id=com.lordavik.android2"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun refusedOrIncompleteReplyLoadsTheSite() {
        server = ForceUpdateServer(17, "1", "Version 17 is out", status = 403).start()
        // A 403 reply or a release without a message loads the site instead of showing an alert.
        assertEquals(BuildConfig.BASE_URL, shadowOf(check(17, "1").webView).lastLoadedUrl)
        server!!.stop()
        server = ForceUpdateServer(17, "1", message = null).start()
        assertEquals(BuildConfig.BASE_URL, shadowOf(check(17, "1").webView).lastLoadedUrl)
    }

    @Test
    fun sameVersionLoadsTheSite() {
        // Served version 16 shows no dialog, even when marked forced.
        val activity = check(16, "2")
        assertEquals(BuildConfig.BASE_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
