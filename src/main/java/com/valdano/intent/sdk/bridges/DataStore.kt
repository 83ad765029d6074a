package com.valdano.intent.sdk.bridges

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory

/**
 * The page's native store.
 */
class DataStore : ObjectFactoryInitializationStrategy {

    private var objectFactory: ObjectFactory? = null

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean = false
}
