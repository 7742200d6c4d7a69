/*
 * Checks start-up: JavaScript and DOM storage are enabled, the site loads once the network is up
 * even when no version server answers, and offline shows a dialog.
 */
package com.lordavik.android2

import android.app.Dialog
import android.widget.TextView

import com.lordavik.android2.Host.idleUntil
import com.lordavik.android2.Host.network

import kotlinx.android.synthetic.main.activity_main.webView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAndLoadsTheSiteWhenNoServerAnswers() {
        val activity = Host.start()
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        // With no server answering, the site loads after the version check gives up.
        network(true)
        idleUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        assertEquals(BuildConfig.BASE_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun offlineShowsOneDialogAndTryAgainDismissesItOnceOnline() {
        Host.start()
        network(false)
        // Two offline broadcasts still leave only one dialog shown.
        network(false)
        val dialogs = ShadowDialog.getShownDialogs()
        assertEquals(1, dialogs.size)
        val dialog = dialogs[0] as androidx.appcompat.app.AlertDialog
        assertEquals("No internet connection", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        network(true)
        // Once the network is back, "try again" closes the dialog.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
    }
}
