/*
 * Drives the plugin's selectPaymentMethod call from JavaScript to the drop-in and back under
 * Robolectric. A bridge call makes the bridge activity start SelectPaymentMethodActivity, which
 * the test builds from that intent and which in turn starts the drop-in. finishDropIn then gives
 * the drop-in's result to that activity and passes the activity's own result code and intent on to
 * the bridge activity, collecting the replies the bridge sends. openDropIn must run first because
 * it sets the intent and activity fields that finishDropIn reads. service builds
 * AdyenDropInService directly, so a payments or details call can be checked without any UI.
 */
package uk.co.midelin.mobileapp.adyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.dropin.DropIn;
import com.adyen.checkout.dropin.DropInConfiguration;
import com.adyen.checkout.dropin.service.DropInServiceResult;
import com.adyen.checkout.dropin.ui.DropInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPaymentMethodTest {
    /**
     * One card method with two brands; the first test expects this exact string to reach
     * SelectPaymentMethodActivity unchanged as its paymentMethods extra.
     */
    private static final String PAYMENT_METHODS = "{\"paymentMethods\":[{\"type\":\"scheme\",\"name\":\"Card\",\"brands\":[\"visa\",\"mc\"]}]}";
    /**
     * Request body for makePaymentsCall; the first test expects the reply's data.data to equal
     * this JSON after org.json re-serialises it, so key order follows JSONObject and not the
     * literal.
     */
    private static final String CARD = "{\"paymentMethod\":{\"type\":\"scheme\",\"encryptedCardNumber\":\"adyenjs_0_1_25$n\","
            + "\"encryptedSecurityCode\":\"adyenjs_0_1_25$c\",\"holderName\":\"J Smith\"}}";

    /**
     * Each test gets its own JsBridge, and so its own started MainActivity, because JUnit makes a
     * new test instance per test method.
     */
    private final JsBridge js = new JsBridge();
    private Intent selectIntent;
    private Activity select;
    /**
     * Null when SelectPaymentMethodActivity starts nothing, which
     * malformedPaymentMethodsStartNoDropIn relies on.
     */
    private Intent dropIn;

    /** selectPaymentMethod through the bridge, up to the drop-in that SelectPaymentMethodActivity starts. */
    private void openDropIn(String clientKey, String paymentMethods, String adyenEnv) throws Exception {
        js.call("1", "selectPaymentMethod", new JSONObject().put("clientKey", clientKey)
                .put("paymentMethods", paymentMethods).put("adyenEnv", adyenEnv));
        // Takes the first activity the bridge activity queued.
        selectIntent = shadowOf(js.activity).getNextStartedActivity();
        select = Robolectric.buildActivity(SelectPaymentMethodActivity.class, selectIntent).setup().get();
        // getNextStartedActivity gives null if the built activity started nothing.
        dropIn = shadowOf(select).getNextStartedActivity();
    }

    /** The drop-in returns to SelectPaymentMethodActivity, whose result goes back to the bridge. */
    private List<JSONObject> finishDropIn(int resultCode, Intent data) throws Exception {
        // receiveResult matches the dropIn intent, so this reaches the activity's result handling
        // as a real drop-in return would.
        shadowOf(select).receiveResult(dropIn, resultCode, data);
        assertTrue(select.isFinishing());
        ShadowActivity shadowSelect = shadowOf(select);
        // Without passing the result on, the plugin call would get no reply and replies would be
        // empty.
        shadowOf(js.activity).receiveResult(selectIntent, shadowSelect.getResultCode(), shadowSelect.getResultIntent());
        return js.replies();
    }

    /**
     * payments picks makePaymentsCall, otherwise makeDetailsCall; the cast fails with
     * ClassCastException if the service returns any other DropInServiceResult.
     */
    private static DropInServiceResult.Finished service(boolean payments, String json) throws Exception {
        AdyenDropInService service = Robolectric.buildService(AdyenDropInService.class).create().get();
        JSONObject body = new JSONObject(json);
        return (DropInServiceResult.Finished) (payments ? service.makePaymentsCall(body) : service.makeDetailsCall(body));
    }

    @Test
    public void selectPaymentMethodResolvesWithTheDropInResult() throws Exception {
        openDropIn(JsBridge.TEST_KEY, PAYMENT_METHODS, "test");
        assertEquals(SelectPaymentMethodActivity.class.getName(), selectIntent.getComponent().getClassName());
        assertEquals(PAYMENT_METHODS, selectIntent.getStringExtra("paymentMethods"));
        assertEquals(DropInActivity.class.getName(), dropIn.getComponent().getClassName());
        // Reads the configuration the drop-in was given, stored under that extra key.
        DropInConfiguration configuration = dropIn.getParcelableExtra("DROP_IN_CONFIGURATION_KEY");
        assertEquals(AdyenDropInService.class.getName(), configuration.getServiceComponentName().getClassName());
        assertEquals(Environment.TEST, configuration.getEnvironment());

        // The payments call's result text stands in the RESULT_KEY extra, as the drop-in would
        // hand it back.
        String result = service(true, CARD).getResult();
        List<JSONObject> replies = finishDropIn(Activity.RESULT_OK, new Intent().putExtra(DropIn.RESULT_KEY, result));

        assertEquals("1", replies.get(0).getString("callbackId"));
        assertEquals(new JSONObject(CARD).toString(), replies.get(0).getJSONObject("data").getString("data"));
    }

    @Test
    public void liveAdyenEnvSelectsTheLiveEnvironment() throws Exception {
        // The "live-eu" value is expected to map to Environment.EUROPE.
        openDropIn("live_ABCDEFGHIJKLMNOPQRSTUVWXYZ012345", PAYMENT_METHODS, "live-eu");
        DropInConfiguration configuration = dropIn.getParcelableExtra("DROP_IN_CONFIGURATION_KEY");
        assertEquals(Environment.EUROPE, configuration.getEnvironment());
    }

    @Test
    public void cancelledDropInResolvesWithoutData() throws Exception {
        openDropIn(JsBridge.TEST_KEY, PAYMENT_METHODS, "test");
        List<JSONObject> replies = finishDropIn(Activity.RESULT_CANCELED,
                new Intent().putExtra(DropIn.ERROR_REASON_KEY, "Canceled by user"));
        // A cancelled drop-in still resolves the call with success true, but with no "data" key in
        // the reply data.
        assertTrue(replies.get(0).getBoolean("success"));
        assertFalse(replies.get(0).getJSONObject("data").has("data"));
    }

    @Test
    public void malformedPaymentMethodsStartNoDropIn() throws Exception {
        // Truncated JSON: the select activity is still built, but it must start no drop-in.
        openDropIn(JsBridge.TEST_KEY, "{\"paymentMethods\":[", "test");
        assertNull(dropIn);
    }

    @Test
    public void detailsCallFinishesAuthorised() throws Exception {
        assertEquals("Authorised", service(false, "{\"details\":{\"redirectResult\":\"abc\"}}").getResult());
    }
}
