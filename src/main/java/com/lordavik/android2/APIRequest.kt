/*
 * Sends one HTTP request per doRequest call through a Volley queue created on first use, and can
 * show a blocking progress dialog until the reply arrives. The caller's map goes out as form
 * parameters. A successful reply is parsed as JSON and its "response" field is decrypted through
 * EncryptDecrypt. The result is passed to ResponseHandler with the caller's request code. Errors
 * report the literal "error" with that code. getHeaders builds a separate map from device and
 * build data.
 */
package com.lordavik.android2

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class APIRequest(private val context: Activity, val responseHandler: ResponseHandler) {
    /**
     * Each doRequest with showProgress replaces this field, so overlapping requests only track the
     * latest dialog.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Set once by getRequestQueue and reused for every later request.
     */
    private lateinit var requestQueue: RequestQueue

    fun doRequest(
        requestData: HashMap<String, String>,
        requestCode: Int,
        url: String,
        showProgress: Boolean,
        requestMethod: String
    ) {
        if (showProgress) {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog!!.setMessage("Please wait...")
            mProgressDialog!!.setCancelable(false)
            mProgressDialog!!.isIndeterminate = false
            showDialog()
        }
        // Only the exact string "GET" selects GET; any other value, "get" included, gives POST.
        val stringRequest = object : StringRequest(
            if (requestMethod == "GET") Request.Method.GET else Request.Method.POST, url,
            Response.Listener { response ->
                var response = response
                try {
                    // The dialog is hidden before parsing, so a parse or decrypt failure cannot
                    // leave it showing.
                    if (showProgress) {
                        hideDialog()
                    }
                    // For a body like {"response":"abc"} the handler gets decrypt of "abc"; if the
                    // body is not JSON or lacks "response", getString throws.
                    val jsonObject = JSONObject(response)
                    response = EncryptDecrypt.decrypt("YOUR_ENCRYPTION_KEY", jsonObject.getString("response"))

                } catch (e: Exception) {
                    // on failure the raw response is passed on unchanged
                }

                responseHandler.onResponseComplete(response, requestCode)
            },
            Response.ErrorListener { error ->
                try {

                    // Error details are dropped; the handler only sees the literal "error".
                    responseHandler.onResponseComplete("error", requestCode)

                } catch (e: Exception) {
                    e.printStackTrace()
                    // If the handler throws, it is called a second time with the same arguments.
                    responseHandler.onResponseComplete("error",requestCode)
                }

                // On the error path the dialog is hidden only after the handler has run.
                try {
                    if (showProgress) {
                        hideDialog()
                    }
                } catch (e: Exception) {

                }
            }
        ) {
            override fun getParams(): Map<String, String>? {
                // Volley only writes these as a body for methods that carry one, such as POST, so
                // a GET does not transmit them.
                return requestData
            }

            override fun getHeaders(): Map<String, String> {
                // The request carries no extra headers; the map from getHeaders(context) is not
                // attached here.
                return HashMap()
            }
        }
        stringRequest.setShouldCache(false)
        // 40 * 1000 = 40000 ms per attempt.
        val socketTimeout = 40 * 1000
        val policy = DefaultRetryPolicy(
            socketTimeout,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.setRetryPolicy(policy)
        // replaces the default policy: fixed timeout, retry() rethrows so a failed request is not sent again
        val policy1 = object : RetryPolicy {
            override fun getCurrentTimeout(): Int {
                return socketTimeout
            }

            override fun getCurrentRetryCount(): Int {
                return socketTimeout
            }

            @Throws(VolleyError::class)
            override fun retry(error: VolleyError) {
                throw error
            }
        }
        stringRequest.setRetryPolicy(policy1)
        addToRequestQueue(stringRequest, "req_login")
    }


    private fun showDialog() {
        if (mProgressDialog != null) {
            // Showing is skipped while the activity is finishing, because its window may be going
            // away.
            if (!mProgressDialog!!.isShowing && context.isFinishing == false) mProgressDialog!!.show()
        }
    }

    private fun hideDialog() {
        if (mProgressDialog != null) {
            // A second call finds the dialog not showing and does nothing.
            if (mProgressDialog!!.isShowing) mProgressDialog!!.dismiss()
        }
    }

    fun getHeaders(context: Context): HashMap<String, String> {

        val headers = HashMap<String, String>()
        headers["auth_key"] = ""
        headers["app_version"] = "1.1.1"
        headers["platform_version"] = Build.VERSION.RELEASE
        headers["platform"] = "android_clone"
        headers["device_model"] = Build.MODEL
        // Base64.DEFAULT appends a trailing newline to the encoded value.
        headers["api_key"] = Base64.encodeToString("YOUR_API_KEY".toByteArray(), Base64.DEFAULT)
        headers["sandbox"] = "no"
        headers["user_id"] = ""
        headers["language"] = "en"
        // ANDROID_ID comes from the secure settings for this device.
        headers["device_id"] = Settings.Secure.getString(context.contentResolver
            , Settings.Secure.ANDROID_ID)
        headers["service_type"] = "1"

        return headers
    }



    private fun getRequestQueue(): RequestQueue {
        if (!::requestQueue.isInitialized) {
            requestQueue = Volley.newRequestQueue(context)

        }
        return requestQueue
    }


    fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        // set the default tag if tag is empty
        req.setTag(if (TextUtils.isEmpty(tag)) AppDelegate::class.java.simpleName else tag)

        getRequestQueue().add<T>(req)
    }






}
