/*
 * Application subclass with no members; its class name is APIRequest's default request tag.
 */
package com.lordavik.android2

import android.app.Application

class AppDelegate : Application()
