package uk.co.midelin.mobileapp.adyen;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Calls the plugin through the app's Capacitor bridge as the web app's JavaScript does. */
final class JsBridge {
    static final String TEST_KEY = "test_ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();
    private String lastJs = shadowOf(webView).getLastEvaluatedJavascript();

    /** Posts one JS call and returns the replies that the bridge sends back meanwhile. */
    List<JSONObject> call(String callbackId, String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "AdyenAndroidDropIn")
                .put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return replies();
    }

    /** Runs the bridge's plugin thread and the main looper; returns each window.Capacitor.fromNative payload. */
    List<JSONObject> replies() throws Exception {
        Field pluginThread = Bridge.class.getDeclaredField("handlerThread");
        pluginThread.setAccessible(true);
        shadowOf(((HandlerThread) pluginThread.get(activity.getBridge())).getLooper()).idle();
        List<JSONObject> replies = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != lastJs) {
                lastJs = js;
                replies.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)));
            }
        }
        return replies;
    }
}
