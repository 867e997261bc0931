/*
 * Supplies Drop-in's service without contacting a server: the payments call finishes at once with
 * the component JSON as its result string, and the details call finishes with a fixed
 * "Authorised".
 */
package uk.co.midelin.mobileapp.adyen;

import com.adyen.checkout.dropin.service.DropInService;
import com.adyen.checkout.dropin.service.DropInServiceResult;

import org.json.JSONObject;

public class AdyenDropInService extends DropInService {

    @Override
    public DropInServiceResult makePaymentsCall(JSONObject paymentComponentJson) {
        return new DropInServiceResult.Finished(paymentComponentJson.toString());
    }

    @Override
    public DropInServiceResult makeDetailsCall(JSONObject actionComponentJson) {
        return new DropInServiceResult.Finished("Authorised");
    }
}
