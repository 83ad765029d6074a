package app.init

import app.core.InitializationBundle
import app.core.ObjectFactory
import app.network.ApiCaller
import app.network.ApiManager
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

class SdkInitStrategy : ObjectFactoryInitializationStrategy {
    @JvmField
    var objectFactory: ObjectFactory? = null

    @JvmField
    var apiManager: ApiCaller? = null

    /**
     * Keeps the factory and its ApiManager instance for later use. Both fields stay null until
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
