/*
 * A single activity that drives the SDK through CoreProxy. onCreate records a purchase event,
 * onStart and onStop open and close the SDK's session around the activity, and onResume reports a
 * custom screen named "home" that in-app message conditions can match.
 */
package example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import sdk.main.core.CoreProxy;

/** The app's one screen: session start and stop, one event with segmentation, a custom screen. */
public class ExampleActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("item", "shoe");
        // The price stays a number in the stored event, because Event.toJSONObject keeps Number
        // values as they are and turns other values into text.
        segmentation.put("price", 12);
        CoreProxy.recordEvent("purchase", segmentation);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CoreProxy.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreProxy.customNavigatedTo("home");
    }

    @Override
    protected void onStop() {
        CoreProxy.onStop();
        super.onStop();
    }
}
