/*
 * Activity that inflates its layout and calls RealNameCheck.showDialogIfNeeded on every resume.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bytedance.R;

public class AiwuRealNameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("king_log","onCreate");
        setContentView(R.layout.activity_real_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this in onResume repeats the check each time the activity returns to the
        // foreground.
        RealNameCheck.showDialogIfNeeded(this);
    }

    /**
     * Opens another instance of this activity on top of the current one.
     */
    public void onTestEvent(View view){
        startActivity(new Intent(AiwuRealNameActivity.this,AiwuRealNameActivity.class));
    }
}
