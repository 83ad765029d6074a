/*
 * Hosts a WebView that loads a payment page from the "URL" argument and gives its JavaScript
 * access to native objects. onViewCreated builds those objects from the ObjectFactory passed under
 * "data_factory", handing the host activity to them as a bridge callback when it is a
 * BasePgActivity. Events posted to the activity-scoped WebViewModel that are JavaScriptInterface
 * instances are run as JavaScript in the page on the UI thread. onDestroy detaches every interface
 * and destroys the WebView, then passes the same factory to BridgeInitializer.
 */
package app.webview

import android.annotation.SuppressLint
import app.webpayment.BasePgActivity
import utils.BridgeInitializer
import app.chrome.CustomWebChromeClient
import model.DeviceContext
import core.InitializationBundle
import core.ObjectFactory
import paypage.PayPageContext
import viewmodel.WebViewModel
import app.logging.Logger
import app.payment.webview.PaymentWebViewClient
import app.payment.webview.PaymentWebviewClientCallback
import app.script.BridgeBase
import app.script.JavaScriptInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.bridges.DataStore
import com.valdano.intent.sdk.bridges.FakeWebBridgeHandler
import com.valdano.intent.sdk.widgets.PhWebView

class WebViewFragment : Fragment(), PaymentWebviewClientCallback {

	private lateinit var webViewModel: WebViewModel
	private lateinit var dataStore: DataStore
	private lateinit var bridgeHandler: BridgeHandler
	private val fakeWebBridgeHandler = FakeWebBridgeHandler()
	private lateinit var objectFactory: ObjectFactory
	private lateinit var webView: PhWebView

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_web, container, false)
	}

	@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		webView = requireView().findViewById(R.id.webView)

		// A missing "data_factory" argument throws NullPointerException here, and a parcelable of
		// another type fails the cast.
		val factory = arguments?.getParcelable<Parcelable>("data_factory") as ObjectFactory?
			?: throw NullPointerException("null cannot be cast to non-null type com.valdano.intent.sdk.core.ObjectFactory")

		objectFactory = factory
		// Scoped to the activity, so the model is shared with the activity, and anything it posts
		// to action reaches this fragment.
		webViewModel = ViewModelProvider(requireActivity()).get(WebViewModel::class.java)

		val initData = objectFactory[InitializationBundle::class.java]
		// The callback goes into initData before the handler and store are built from it, so both
		// receive it.
		if (activity is BasePgActivity) {
			initData.put("bridgeCallback", activity)
		}
		bridgeHandler = objectFactory[BridgeHandler::class.java, initData]
		dataStore = objectFactory[DataStore::class.java, initData]

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The mixedContentMode setter exists only from API 21.
			webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
		}

		webView.webChromeClient = CustomWebChromeClient()

		// The page context always carries the device context, whether it came from the factory or is new
		val pgContext = objectFactory["payPageContext"] as PayPageContext? ?: PayPageContext()
		pgContext.data = objectFactory[DeviceContext::class.java].toJsonString()

		// These JavaScript names must match the ones removed in onDestroy; fakeWebBridgeHandler is
		// exposed under two of them as one instance.
		webView.addJavascriptInterface(pgContext, "PayPageContext")
		webView.addJavascriptInterface(dataStore, "NativeStore")
		webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
		webView.addJavascriptInterface(fakeWebBridgeHandler, "SMSManager")
		webView.addJavascriptInterface(fakeWebBridgeHandler, "PermissionManager")

		webView.webViewClient = PaymentWebViewClient(this)
		// With true, disk-cached files are cleared as well as memory.
		webView.clearCache(true)

		// Restored state is applied here; loadUrl below loads the "URL" argument only when there is none.
		val restored = savedInstanceState?.let { webView.restoreState(it) } != null

		// Tied to the view lifecycle, so events stop arriving once the view is destroyed; an event
		// that is not a BridgeBase fails the cast.
		webViewModel.action.observe(viewLifecycleOwner) { event ->
			handleEvent(this, event as BridgeBase)
		}

		val url = arguments?.getString("URL")
		webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
		// After a restore, the saved page and history are kept instead of reloading the argument
		// URL.
		if (!restored) webView.loadUrl(url)
	}

	override fun onErrorReceived(url: String, error: String, title: String?) {
		Logger.logInfo("WebViewFragment", "page error $error for $url, title = $title")
	}

	override fun onPageFinished(url: String) {
		Logger.logInfo("WebViewFragment", "page finished: $url")
	}

	override fun onStop() {
		webView.removeAllViews()
		super.onStop()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Pairs with restoreState in onViewCreated.
		webView.saveState(outState)
	}

	override fun onDestroy() {
		webView.removeAllViews()
		webView.stopLoading()
		webView.webChromeClient = null
		webView.removeJavascriptInterface("NativeSDK")
		webView.removeJavascriptInterface("NativeStore")
		webView.removeJavascriptInterface("SMSManager")
		webView.removeJavascriptInterface("PermissionManager")
		webView.removeJavascriptInterface("PayPageContext")
		webView.clearHistory()
		webView.destroy()
		// Runs after the WebView is destroyed, so the factory is still set here from
		// onViewCreated.
		BridgeInitializer.initialize(objectFactory)
		super.onDestroy()
	}

	private fun runJavaScript(code: String) {
		// evaluateJavascript must be called on the UI thread; runOnUiThread runs the block at once
		// when already on it.
		requireActivity().runOnUiThread { evaluateOnWebView(this, code) }
	}

	companion object {
		var count: Int = 0

		private fun handleEvent(fragment: WebViewFragment, event: BridgeBase) {
			// Other BridgeBase events are ignored.
			if (event is JavaScriptInterface) {
				fragment.runJavaScript(event.javaScript)
			}
		}

		private fun evaluateOnWebView(fragment: WebViewFragment, js: String) {
			fragment.webView.evaluateJavascript(js) { onJavaScriptResult(it) }
		}

		/**
		 * The value each script returns is dropped.
		 */
		private fun onJavaScriptResult(result: String) = Unit
	}
}
