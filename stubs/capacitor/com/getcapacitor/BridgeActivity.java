// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which Maven Central does not serve:
// onCreate runs load(), and load() builds the bridge that bridgeBuilder describes.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    protected final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    protected void load() {
        bridgeBuilder.create();
    }
}
