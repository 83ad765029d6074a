package com.valdano.intent.sdk.bridges

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory

/**
 * The page's native store; the page is given it under "NativeStore".
 */
class DataStore : ObjectFactoryInitializationStrategy {

    /**
     * Needs nothing from the factory or the bundle.
     */
    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) = Unit

    /**
     * Not cached, so each factory get makes a new store.
     */
    override fun isCachingAllowed(): Boolean = false
}
