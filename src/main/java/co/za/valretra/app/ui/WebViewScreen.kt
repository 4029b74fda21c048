package co.za.valretra.app.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import co.za.valretra.app.api.ApiClient

/** A server page inside the app, signed in with the app's session; back walks its history first. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(url: String, title: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    var webView by remember { mutableStateOf<WebView?>(null) }
    BackHandler { webView?.takeIf { it.canGoBack() }?.goBack() ?: onBack() }
    Column(modifier) {
        BackTitleRow(title, onBack)
        AndroidView(
            factory = { c ->
                // The session goes to the WebView before the page loads, so it opens signed in.
                ApiClient(c.applicationContext).installCookiesForWebView()
                WebView(c).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = WebViewClient()
                    loadUrl(url)
                    webView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
