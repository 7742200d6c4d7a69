/*
 * Starts the app once against a local force-update server set up from system properties, then
 * waits until either a dialog is showing or the WebView has loaded a page. It prints the dialog's
 * visible texts or the loaded URL to standard output.
 */
package com.lordavik.android2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lordavik.android2.Host.idleUntil
import com.lordavik.android2.Host.network

import forceupdate.ForceUpdateServer

import kotlinx.android.synthetic.main.activity_main.webView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android would, with the force-update stand-in serving the release given by
 * -Drelease.version, -Drelease.type and -Drelease.message, and prints what the screen shows.
 * Not part of the test run: `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        // The server is started before the activity so that the app's version check on start can
        // reach it; the defaults are version 17 and type "1".
        val server = ForceUpdateServer(
            System.getProperty("release.version", "17").toInt(),
            System.getProperty("release.type", "1"),
            System.getProperty("release.message", "A new version of the app is available.")
        ).start()
        try {
            val activity = Host.start()
            network(true)
            // Gives up with "timed out" after about 20 seconds if neither outcome appears.
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true || shadowOf(activity.webView).lastLoadedUrl != null }
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true) {
                println("Dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
            } else {
                println("WebView loaded: " + shadowOf(activity.webView).lastLoadedUrl)
            }
        } finally {
            // Stopping the server in finally frees the port even if the run fails.
            server.stop()
        }
    }

    /**
     * Walks the view tree depth first. Views that are not shown are skipped along with their
     * children, and empty texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
