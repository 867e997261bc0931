/*
 * Runs an Adyen redirect action, such as a 3D Secure challenge, and reports its outcome through
 * local broadcasts. onCreate builds a redirect component for the chosen environment and hands it
 * the action JSON from the launching intent. When the redirect returns to the app, onNewIntent
 * feeds the return URL to the component, and the component's parsed details and paymentData are
 * broadcast as actionComponentData. The activity closes when a handleFinishActivity broadcast
 * arrives.
 */
package uk.co.midelin.mobileapp.adyen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adyen.checkout.components.model.payments.response.Action;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.redirect.RedirectComponent;
import com.adyen.checkout.redirect.RedirectConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class DoThreeDSecureActivity extends ComponentActivity {

    private RedirectComponent redirectComponent;
    /**
     * Keeps a second observer from being added when several return intents arrive, which would
     * broadcast each result more than once.
     */
    private boolean observing;

    private BroadcastReceiver handleFinishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri redirectReturnUrl = intent.getData();
        // Only return URLs with this prefix are handed to the component; other new intents are
        // ignored.
        if (redirectReturnUrl != null && redirectReturnUrl.toString().startsWith("exampleapp://addcard")) {
            // The observer is attached once, before handleIntent, so it is in place when the
            // component emits the parsed result.
            if (!observing) {
                observing = true;
                redirectComponent.observe(this, (componentData) -> {
                    // Handle the result of the Action
                    Intent componentResult = new Intent("actionComponentData");
                    componentResult.putExtra("details", componentData.getDetails().toString());
                    componentResult.putExtra("paymentData", componentData.getPaymentData());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(componentResult);
                });
            }

            redirectComponent.handleIntent(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets hideDropIn in the plugin close this activity; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(handleFinishActivity, new IntentFilter("handleFinishActivity"));

        Intent startIntent = getIntent();

        String clientkey = startIntent.getStringExtra("clientKey");
        String action = startIntent.getStringExtra("action");

        // Any adyenEnv containing "live" selects the European live endpoint, otherwise test; a
        // missing extra throws NullPointerException here.
        boolean isLive = startIntent.getStringExtra("adyenEnv").contains("live");
        if (isLive) {
            System.out.println("**** Using Adyen Live Environment ****");
        }

        RedirectConfiguration redirectConfiguration = new RedirectConfiguration
                .Builder(getBaseContext(), clientkey)
                .setEnvironment(isLive ? Environment.EUROPE : Environment.TEST)
                .build();

        // Obtained through the provider with this activity as owner, so the component is scoped to
        // it.
        redirectComponent = RedirectComponent.PROVIDER.get(this, getApplication(), redirectConfiguration);

        try {
            JSONObject actionJSON = new JSONObject(action);
            Action actionObj = Action.SERIALIZER.deserialize(actionJSON);
            redirectComponent.handleAction(this, actionObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(handleFinishActivity);
    }
}
