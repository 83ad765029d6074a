package util

/**
 * The payment app and its simulator, the apps the SDK talks to.
 */
class KnownUpiApps {
    companion object {
        /**
         * resolveAppId picks one of these; adding .sdk gives its provider authority.
         */
        const val PAYMENT_APP = "com.valdano.payapp"
        const val SIMULATOR_APP = "com.valdano.payapp.simulator"
    }
}
