package com.valdano.intent.sdk.core

import core.InitializationBundle
import core.ObjectFactory

/**
 * A class the [ObjectFactory] makes gets [init] with the factory and the caller's bundle; it is
 * cached by the factory when [isCachingAllowed] is true.
 */
interface ObjectFactoryInitializationStrategy {
    /**
     * Called once on each new instance, before it is returned or cached; the bundle may be null.
     */
    fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?)

    fun isCachingAllowed(): Boolean
}
