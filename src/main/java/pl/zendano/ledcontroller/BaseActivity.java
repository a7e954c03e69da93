/*
 * Gives each activity access to the shared ApplicationController held as the application context.
 * On creation it loads the stored light state and, when that read reports a first read, fires the
 * current function. On pause it writes the state back.
 */
package pl.zendano.ledcontroller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import pl.zendano.ledcontroller.logic.ApplicationController;

public class BaseActivity extends AppCompatActivity {

    protected ApplicationController mApplicationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplicationController = (ApplicationController) getApplicationContext();
        // Only a true result from readFromPreferenes triggers fireFunction, so the restored state
        // is pushed to the lights once rather than on every activity creation.
        boolean firstRead = mApplicationController.readFromPreferenes();
        if (firstRead && mApplicationController != null) {
            mApplicationController.fireFunction();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here persists the state each time the activity leaves the foreground.
        mApplicationController.saveToPreferences();
    }
}
