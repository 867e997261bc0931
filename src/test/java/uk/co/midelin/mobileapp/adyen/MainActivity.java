package uk.co.midelin.mobileapp.adyen;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app part: a Capacitor 3 app registers the plugin before its bridge starts. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AdyenAndroidDropInPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
