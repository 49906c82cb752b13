/*
 * Keeps a form for a name and an 18-character resident ID number on screen until the check passes
 * once on this device, and records that in private shared preferences. showDialogIfNeeded builds
 * the form, stores the dialog as the tag of the activity's decor view so that a later call does
 * not open a second one, and attaches a click handler that validates both fields through
 * isIdNumber.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bytedance.R;

/**
 * 实名认证：本机未通过认证前，每次 onResume 都弹出填写姓名和身份证号码的对话框
 */
public class RealNameCheck {

    private static final String PREFS = "real_name";
    private static final String KEY_PASSED = "passed";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    public static void showDialogIfNeeded(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The activity's window keeps its dialog, so that a second resume does not open another one.
        final View window = activity.getWindow().getDecorView();
        Object current = window.getTag();
        // The tag belongs to this activity's window, so a different activity instance still gets a
        // dialog of its own.
        if (prefs.getBoolean(KEY_PASSED, false) || (current instanceof Dialog && ((Dialog) current).isShowing())) {
            return;
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(activity);
        name.setHint(R.string.real_name_hint);
        name.setSingleLine();
        final EditText idNumber = new EditText(activity);
        idNumber.setHint(R.string.id_number_hint);
        idNumber.setSingleLine();
        form.addView(name);
        form.addView(idNumber);

        // Not cancelable, so back presses and outside taps cannot close it, and passing the check
        // is the only way out.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.real_name_title)
                .setView(form)
                .setCancelable(false)
                .setPositiveButton(R.string.real_name_confirm, null)
                .create();
        dialog.show();
        window.setTag(dialog);
        // Set after show(): the builder's own listener would close the dialog on every click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name made only of spaces counts as blank after trimming; the name is checked
                // before the ID, so a click shows at most one error.
                if (name.getText().toString().trim().isEmpty()) {
                    name.setError(activity.getString(R.string.real_name_empty));
                } else if (!isIdNumber(idNumber.getText().toString())) {
                    idNumber.setError(activity.getString(R.string.id_number_wrong));
                } else {
                    // apply() writes in the background but updates the in-memory preferences at
                    // once, so the next call already sees the flag.
                    prefs.edit().putBoolean(KEY_PASSED, true).apply();
                    dialog.dismiss();
                }
            }
        });
    }

    // Mainland resident ID: 17 digits and an ISO 7064 MOD 11-2 check character (a digit or X).
    private static boolean isIdNumber(String id) {
        // The ID is not trimmed, so any surrounding space makes the length wrong.
        if (id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char digit = id.charAt(i);
            if (digit < '0' || digit > '9') {
                return false;
            }
            sum += (digit - '0') * WEIGHTS[i];
        }
        // Example: for 11010519491231002X the weighted sum is 167, 167 % 11 = 2, and index 2 of
        // CHECK_CODES is 'X', so the number passes.
        return id.charAt(17) == CHECK_CODES.charAt(sum % 11);
    }
}
