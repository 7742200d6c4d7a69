// Stands in for the view binding that the Kotlin Android Extensions compiler plugin generates from
// layout/activity_main.xml; that plugin only runs inside Gradle's Kotlin compiler.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import com.lordavik.android2.R

/**
 * Unlike the plugin's accessor, this never caches and throws when the view is missing.
 */
val Activity.webView: WebView
    get() = findViewById<WebView>(R.id.webView)!!
