/*
 * Exercises doThreeDSecureAction through the bridge. The web side first registers a
 * paymentDataReceived listener, then sends the action; the bridge starts DoThreeDSecureActivity,
 * which opens the action's URL in a VIEW intent. When the issuer's return URL reaches that running
 * activity through onNewIntent, the plugin emits the event with the redirect details and the
 * action's paymentData. hideDropIn finishes that activity.
 */
package uk.co.midelin.mobileapp.adyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreeDSecureTest {
    /**
     * The redirect action's URL; the VIEW intent's data must equal it exactly.
     */
    private static final String ISSUER_URL = "https://issuer.example/3ds?session=42";
    /**
     * Its paymentData "pd-123" is expected back in the emitted event.
     */
    private static final String ACTION = "{\"type\":\"redirect\",\"paymentMethodType\":\"scheme\",\"method\":\"GET\","
            + "\"url\":\"" + ISSUER_URL + "\",\"paymentData\":\"pd-123\"}";

    private final JsBridge js = new JsBridge();

    /** The web app listens for paymentDataReceived, then calls doThreeDSecureAction through the bridge. */
    private ActivityController<DoThreeDSecureActivity> startAction(String action) throws Exception {
        // The listener must be registered before the return arrives; the event reply then carries
        // this callbackId "1", not the action call's "2".
        js.call("1", "addListener", new JSONObject().put("eventName", "paymentDataReceived"));
        js.call("2", "doThreeDSecureAction", new JSONObject().put("adyenEnv", "test")
                .put("clientKey", JsBridge.TEST_KEY).put("action", action));
        Intent started = shadowOf(js.activity).getNextStartedActivity();
        // setup runs the activity's creation, which is where the redirect intent gets started.
        return Robolectric.buildActivity(DoThreeDSecureActivity.class, started).setup();
    }

    @Test
    public void doThreeDSecureActionEmitsPaymentDataReceived() throws Exception {
        ActivityController<DoThreeDSecureActivity> controller = startAction(ACTION);
        Intent redirect = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals(ISSUER_URL, redirect.getDataString());

        // The issuer sends the shopper back: the manifest's intent filter names this activity.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://addcard?redirectResult=Ab12"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the return intent against the app's manifest as Robolectric loads it, proving
        // which activity the scheme and host reach.
        ResolveInfo handler = js.activity.getPackageManager().resolveActivity(back, 0);
        assertEquals(DoThreeDSecureActivity.class.getName(), handler.activityInfo.name);
        controller.newIntent(back); // singleTop: the running activity's onNewIntent
        List<JSONObject> replies = js.replies();

        assertEquals("1", replies.get(0).getString("callbackId"));
        JSONObject event = replies.get(0).getJSONObject("data");
        // details arrives as a JSON string and is parsed again; redirectResult comes from the
        // return URL's query, "Ab12".
        assertEquals("Ab12", new JSONObject(event.getString("details")).getString("redirectResult"));
        assertEquals("pd-123", event.getString("paymentData"));
        // A second return with the same URL must bring exactly one more reply, neither none nor a
        // duplicate.
        controller.newIntent(back);
        assertEquals(1, js.replies().size()); // each return emits once
    }

    @Test
    public void hideDropInFinishesTheActivity() throws Exception {
        DoThreeDSecureActivity activity = startAction(ACTION).get();
        // call idles both loopers, so the activity's finish and the call's reply are visible at
        // once.
        List<JSONObject> replies = js.call("3", "hideDropIn", new JSONObject());
        assertTrue(activity.isFinishing());
        assertEquals("3", replies.get(0).getString("callbackId"));
        assertTrue(replies.get(0).getBoolean("success"));
    }

    @Test
    public void returnUrlWithoutThePrefixEmitsNothing() throws Exception {
        // A return URL with another scheme is ignored: no event and no reply.
        startAction(ACTION).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("otherapp://addcard?redirectResult=Ab12")));
        assertTrue(js.replies().isEmpty());
    }

    @Test
    public void malformedActionStartsNoRedirect() throws Exception {
        // A truncated action is rejected: no redirect starts, and the activity stays open.
        DoThreeDSecureActivity activity = startAction("{\"type\":").get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
