package com.lordavik.android2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager

import androidx.core.content.FileProvider

import kotlinx.android.synthetic.main.activity_main.webView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo

import java.io.File

/** Robolectric playing Android's part around MainActivity: network, page, permission dialog, looper */
object Host {
    fun start(): MainActivity {
        // FileProvider caches its roots statically, while Robolectric gives each test new folders
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until done() holds; background work (Volley) gets real time to answer */
    fun idleUntil(done: () -> Boolean) {
        // This is wall time, because Volley answers on its own threads, outside the paused looper.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle() runs only tasks already due, and the sleep gives the other threads time to
            // post theirs.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Sets the network up or down and sends the broadcast Android sends on a change */
    fun network(connected: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // Only TYPE_MOBILE is set. connected drives both the plain and the detailed state, so they
        // agree.
        shadowOf(manager).setNetworkInfo(
            ConnectivityManager.TYPE_MOBILE,
            ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state)
        )
        // The activity learns of the change only through this broadcast, and idle() then delivers
        // it.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page navigates to url, and the storage permission dialog answers */
    fun MainActivity.navigate(url: String, granted: Boolean = true) {
        val client = shadowOf(webView).webViewClient
        // Both client hooks get the url, so the activity is driven whichever of them it reacts in.
        client.onPageFinished(webView, url)
        client.shouldOverrideUrlLoading(webView, url)
        grant(granted)
    }

    /** The permission dialog answers the last request, delivered as Android delivers it */
    fun MainActivity.grant(granted: Boolean = true) {
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // A permission request must have been made first; otherwise request is null and this
        // throws.
        val request = shadowOf(this).lastRequestedPermission
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // This takes the same path as Activity.requestPermissions, so onRequestPermissionsResult
        // sees an ordinary answer.
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page's JavaScript answers the last call */
    fun MainActivity.answer(value: String) = shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
}

/** Robolectric has no print service: this shadow keeps the jobs, and spool() plays the spooler */
@Implements(PrintManager::class)
class PrintSpooler {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name to adapter)
        return null
    }

    companion object {
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()

        /** Lays the document out, then has it written into a file, and returns the bytes written */
        fun spool(adapter: PrintDocumentAdapter): ByteArray {
            var info: PrintDocumentInfo? = null
            adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) {
                    info = i
                }
            }, null)
            // onLayout must finish before it returns, and with the document content type, or check
            // fails.
            check(info?.contentType == PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            val out = File.createTempFile("spool", ".pdf")
            var written = false
            // The descriptor is closed once onWrite returns, so the adapter has to write before
            // returning.
            ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE).use {
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        // A write counts as done only if it reports all pages.
                        written = pages.contentEquals(arrayOf(PageRange.ALL_PAGES))
                    }
                })
            }
            check(written)
            return out.readBytes()
        }
    }
}
