package com.valdano.intent.sdk.bridges

/**
 * Answers the page's SMS and permission bridges, which this SDK does not offer.
 */
class FakeWebBridgeHandler
