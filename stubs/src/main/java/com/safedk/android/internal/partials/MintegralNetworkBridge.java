/*
 * Stand-in for SafeDK's network-monitoring bridge, which no registry serves: it only hands the
 * URL on to the WebView, without monitoring anything.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

public class MintegralNetworkBridge {

    public static void webviewLoadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
