/*
 * Bridges a web layer to the Adyen Drop-in screens as a Capacitor plugin. Selecting a payment
 * method starts an activity for a result and resolves the call with Drop-in's result string. The
 * 3D Secure action starts an activity whose outcome comes back as a local broadcast, which is
 * forwarded to JavaScript as a paymentDataReceived event. Hiding Drop-in broadcasts a request that
 * closes that activity.
 */
package uk.co.midelin.mobileapp.adyen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.activity.result.ActivityResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adyen.checkout.dropin.DropIn;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AdyenAndroidDropIn")

public class AdyenAndroidDropInPlugin extends Plugin {

    Context threeDSecureContext;

    /**
     * Turns each actionComponentData broadcast from DoThreeDSecureActivity into a
     * paymentDataReceived event, copying its details and paymentData extras as strings.
     */
    private BroadcastReceiver handleThreeDSecureResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSObject ret = new JSObject();
            ret.put("details", intent.getStringExtra("details"));
            ret.put("paymentData", intent.getStringExtra("paymentData"));
            notifyListeners("paymentDataReceived", ret);
        }
    };

    @Override
    public void load() {
        // Registered at plugin load so it is already listening before any 3D Secure activity can
        // broadcast a result.
        LocalBroadcastManager.getInstance(bridge.getContext()).registerReceiver(handleThreeDSecureResult, new IntentFilter("actionComponentData"));
    }

    @ActivityCallback
    private void requestSelectPaymentMethod(PluginCall call, ActivityResult result) {
        // Returns without resolving when no call is saved.
        if (getSavedCall() == null) {
            return;
        }

        String paymentMethod = DropIn.getDropInResultFromIntent(result.getData());

        JSObject ret = new JSObject();
        ret.put("data", paymentMethod);
        call.resolve(ret);
    }

    @PluginMethod
    public void selectPaymentMethod(PluginCall call) {
        saveCall(call);

        Context context = bridge.getContext();
        Intent intent = new Intent(context, SelectPaymentMethodActivity.class);
        intent.putExtra("clientKey", call.getString("clientKey"));
        intent.putExtra("paymentMethods", call.getString("paymentMethods"));
        intent.putExtra("adyenEnv", call.getString("adyenEnv"));
        // The callback name must match the @ActivityCallback method name, or the result is not
        // routed to requestSelectPaymentMethod.
        startActivityForResult(call, intent, "requestSelectPaymentMethod");
    }

    @PluginMethod
    public void doThreeDSecureAction(PluginCall call) {
        saveCall(call);

        Context context = bridge.getContext();
        Intent intent = new Intent(context, DoThreeDSecureActivity.class);
        intent.putExtra("adyenEnv", call.getString("adyenEnv"));
        intent.putExtra("clientKey", call.getString("clientKey"));
        intent.putExtra("action", call.getString("action"));
        // Started without a result callback, so this call is not resolved here; the outcome
        // reaches JavaScript only as an event through handleThreeDSecureResult.
        getActivity().startActivity(intent);
    }

    @PluginMethod
    public void hideDropIn(PluginCall call) {
        // The action must equal the filter DoThreeDSecureActivity registers; the call resolves at
        // once, without waiting for the activity to close.
        Intent cmd = new Intent("handleFinishActivity");
        LocalBroadcastManager.getInstance(bridge.getContext()).sendBroadcast(cmd);

        call.resolve();
    }

}
