package app.init

import core.InitializationBundle
import core.ObjectFactory
import app.network.ApiCaller
import app.network.ApiManager
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

class SdkInitStrategy : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory

    lateinit var apiManager: ApiCaller

    /**
     * Keeps the factory and its ApiManager instance for later use. Both fields are set only when
     * this runs.
     */
    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        apiManager = objectFactory.get(ApiManager::class.java)
        this.objectFactory = objectFactory
    }

    /**
     * Returning true lets the factory cache this instance.
     */
    override fun isCachingAllowed(): Boolean = true
}
