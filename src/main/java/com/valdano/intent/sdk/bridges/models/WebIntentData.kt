package com.valdano.intent.sdk.bridges.models

/**
 * The page's context and callback, kept while a launched app answers.
 */
class WebIntentData(val context: String?, val callback: String?)
