/*
 * Shows one web page from the intent extras; link handling is set up before the load, so the first
 * page's links are already routed.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.webkit.WebView;

import app.web.WebLinkHandler;

/**
 * Web page screen: loads the url extra through WebLinkHandler; a link of the schema extra's scheme
 * ends it with RESULT_OK and that link as the url result extra.
 */
public class BrowserActivity extends GAHActivity {

	@Override
	protected void setupLayout() {
		Intent intent = getIntent();
		// The WebView is the whole content view, with no other layout.
		WebView webView = new WebView(this);
		setContentView(webView);

		// catch_urls pages leave their other links to WebLinkHandler; the rest load them in place.
		WebLinkHandler.configureWebViewFull(webView, this, intent.getStringExtra("schema"),
				!intent.getBooleanExtra("catch_urls", false), null);
		webView.loadUrl(intent.getStringExtra("url"));
	}
}
