/*
 * A WebView that keeps the two-argument constructor, so it can be inflated from layout XML.
 */
package com.valdano.intent.sdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class PhWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
