package com.lordavik.android2

interface ResponseHandler{
    fun onResponseComplete(response: String?, int_task_type: Int)

}
