/*
 * Configures and launches Adyen Drop-in with card and Google Pay options, then hands Drop-in's
 * result back to its caller. The payment methods JSON and client key come from the launching
 * intent. Drop-in runs with AdyenDropInService, whose payments call returns the component JSON as
 * the result, and onActivityResult passes that data on before finishing.
 */
package uk.co.midelin.mobileapp.adyen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.components.model.PaymentMethodsApiResponse;
import com.adyen.checkout.components.model.payments.Amount;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.dropin.DropIn;
import com.adyen.checkout.dropin.DropInConfiguration;
import com.adyen.checkout.googlepay.GooglePayConfiguration;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPaymentMethodActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();

        String clientkey = startIntent.getStringExtra("clientKey");
        String paymentMethodsString = startIntent.getStringExtra("paymentMethods");

        Amount amount = new Amount();
        amount.setCurrency("GBP");
        // A zero GBP amount is shared by the Google Pay and Drop-in configurations.
        amount.setValue(0);

        // Same rule as the 3D Secure activity: "live" anywhere in adyenEnv selects the European
        // live and Google Pay production environments, otherwise test.
        boolean isLive = startIntent.getStringExtra("adyenEnv").contains("live");
        if (isLive) {
            System.out.println("**** Using Adyen Live Environment ****");
        }

        GooglePayConfiguration googlePayConfiguration = new GooglePayConfiguration
                .Builder(getBaseContext(), clientkey)
                .setAmount(amount)
                .setExistingPaymentMethodRequired(true)
                .setMerchantAccount("YOUR_MERCHANT_ACCOUNT")
                .setEnvironment(isLive ? Environment.EUROPE : Environment.TEST)
                .setGooglePayEnvironment(isLive ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST)
                .build();

        // The card form requires a holder name and hides the option to store the card.
        CardConfiguration cardConfiguration = new CardConfiguration
                .Builder(getBaseContext(),clientkey)
                .setHolderNameRequired(true)
                .setEnvironment(isLive ? Environment.EUROPE : Environment.TEST)
                .setShowStorePaymentField(false)
                .build();

        DropInConfiguration dropInConfiguration = new DropInConfiguration
                .Builder(getBaseContext(), AdyenDropInService.class, clientkey)
                .setEnvironment(isLive ? Environment.EUROPE : Environment.TEST)
                .setAmount(amount)
                .addGooglePayConfiguration(googlePayConfiguration)
                .addCardConfiguration(cardConfiguration)
                .build();

        try {
            JSONObject paymentMethodsJSON = new JSONObject(paymentMethodsString);
            PaymentMethodsApiResponse response = PaymentMethodsApiResponse.SERIALIZER.deserialize(paymentMethodsJSON);
            // Passing null for the result intent leaves the result to arrive through
            // onActivityResult.
            DropIn.startPayment(this, response, dropInConfiguration,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DropIn.handleActivityResult(requestCode, resultCode, data);
        // Reports RESULT_OK with Drop-in's data whatever resultCode was, so the plugin's
        // requestSelectPaymentMethod reads the result string from this intent.
        setResult(RESULT_OK, data);
        finish();
    }

}
