/*
 * Checks what the app does for the page outside documents: the file chooser used for uploads, the
 * back button, refused or pending storage permission, and links that load other sites. Each test
 * starts a fresh MainActivity through Host and drives it through the WebView's shadow clients and
 * activity callbacks.
 */
package com.lordavik.android2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import com.lordavik.android2.Host.grant
import com.lordavik.android2.Host.navigate

import kotlinx.android.synthetic.main.activity_main.webView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Host.start()
    }

    /**
     * This is the last script passed to evaluateJavascript, or null if none was run.
     */
    private val lastScript get() = shadowOf(activity.webView).lastEvaluatedJavascript

    @Test
    fun uploadHandsThePickedFileToThePageAndAnswersCancel() {
        val results = mutableListOf<Array<Uri?>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Each call opens a new chooser and then answers the permission request it triggers.
        fun choose(granted: Boolean = true) {
            shadowOf(activity.webView).webChromeClient!!.onShowFileChooser(activity.webView, ValueCallback { results.add(it) }, params)
            activity.grant(granted)
        }

        // Refused permission, then a cancel on a device with no camera app: both answer the page
        choose(granted = false)
        choose()
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), results)
        results.clear()

        // A camera app, and the Pictures folder under external storage as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // With an app that can handle image capture, the app starts a chooser titled "Select
        // images" with request code 1.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        choose()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, chooser.requestCode)
        assertEquals("Select images", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val picked = Uri.parse("content://media/external/images/1")
        // The picked URI comes back to the page as a one-element array.
        activity.onActivityResult(1, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), results.single())

        choose()
        // With a camera app present, a cancel yields an array whose entries are all null, not a
        // plain null.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null)
        assertEquals(2, results.size)
        assertTrue(results[1]!!.all { it == null })
    }

    @Test
    fun backGoesBackInThePageElseTwoPressesWithinTwoSecondsLeave() {
        // When the page can go back, back navigates inside the WebView and does not leave the app.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        // After 2001 ms the two-second window has expired, so the next press only shows the toast
        // again. The press right after that finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPermissionPrintsNothing() {
        // When permission is refused, only a toast is shown and no script is evaluated.
        activity.navigate("https://web.billing-app.example/#/Print", granted = false)
        assertEquals("Permission required!!!", ShadowToast.getTextOfLatestToast())
        assertNull(lastScript)
    }

    @Test
    fun previewConsumesTheNextGrant() {
        // The preview route still asks for permission with request code 1 but runs no script; the
        // next Print navigation does call windowsfunction12().
        activity.navigate("https://web.billing-app.example/#/Invoice?action=preview")
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(lastScript)
        activity.navigate("https://web.billing-app.example/#/Print")
        assertEquals("javascript:windowsfunction12()", lastScript)
    }

    @Test
    fun supportAndPrivacyLinksLoadTheirPages() {
        val client = shadowOf(activity.webView).webViewClient
        // A support article link loads the help centre's root page, and the privacy route loads
        // the main site's privacy page.
        client.shouldOverrideUrlLoading(activity.webView, "https://support.billing-app.example/hc/en-us/articles/1")
        assertEquals("https://support.billing-app.example/hc/en-us", shadowOf(activity.webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(activity.webView, "https://web.billing-app.example/#/privacypolicy")
        assertEquals("https://www.billing-app.example/privacypolicy", shadowOf(activity.webView).lastLoadedUrl)
    }
}
