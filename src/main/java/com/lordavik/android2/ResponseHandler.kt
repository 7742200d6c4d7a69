/*
 * APIRequest calls this once per request with the result text and the caller's request code.
 */
package com.lordavik.android2

interface ResponseHandler{
    fun onResponseComplete(response: String?, requestCode: Int)

}
