/*
 * Checks the scripts that JsBridgeInjector hands to a WebView, read back from what Robolectric's
 * WebView shadow records as the last evaluated JavaScript. One test runs the bridge script in
 * Rhino on top of a minimal fake page and reads the objects it defines; the other only compares
 * the recorded string with the config provider's script.
 */
package com.mbridge.msdk.config.component.wei.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mbridge.msdk.setting.util.ConfigScriptProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeInjectorTest {

    // The least of a page that the bridge script touches while it sets itself up.
    private static final String PAGE = "var noop=function(){};"
            + "var console={log:noop,warn:noop,error:noop};"
            + "var document={readyState:'complete',addEventListener:noop};"
            + "var window={navigator:{userAgent:'Mozilla/5.0 (Linux; Android 15)'},"
            + "addEventListener:noop,removeEventListener:noop,mraidbridge:{executeNativeCall:noop}};";

    @Test
    public void bridgeScriptRunsInThePage() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new JsBridgeInjector().injectBridgeScript(webView);
        String script = shadowOf(webView).getLastEvaluatedJavascript();

        Context js = Context.enter();
        try {
            js.setLanguageVersion(Context.VERSION_ES6);
            // Level -1 makes Rhino interpret the script instead of compiling it to JVM classes.
            js.setOptimizationLevel(-1);
            Scriptable page = js.initStandardObjects();
            // PAGE comes first in the same string, so its globals exist before the bridge code
            // refers to them.
            js.evaluateString(page, PAGE + script, "bridge", 1, null);
            assertEquals("2.0.0", js.evaluateString(page, "window.MTG_BRIDGE.getMTGBridgeVersion()", "check", 1, null));
            assertEquals("android", js.evaluateString(page, "window.MTG_BRIDGE.platform", "check", 1, null));
            assertEquals("1.0.0", js.evaluateString(page, "window.MRAIDAdapter.version", "check", 1, null));
            // Before native hands over its port, a call waits in the queue.
            js.evaluateString(page, "window.MTG_BRIDGE.callNative('getSdkContext')", "check", 1, null);
            // With no port yet, exactly one entry is expected in pendingCalls after the single
            // call above.
            assertEquals(1, ((Number) js.evaluateString(page, "window.MTG_BRIDGE.pendingCalls.length", "check", 1, null)).intValue());
        } finally {
            // Pairs with Context.enter() to release the Rhino context bound to this thread, even
            // when an assertion fails.
            Context.exit();
        }
    }

    @Test
    public void configScriptIsEvaluated() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new JsBridgeInjector().injectConfigScript(webView);
        // The expected string is the provider's script with a "javascript:" prefix.
        assertEquals("javascript:" + ConfigScriptProvider.getInstance().getScript(),
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
