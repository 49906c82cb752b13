/*
 * Drives AiwuRealNameActivity through Robolectric and checks the real-name dialog from outside:
 * which dialogs ShadowDialog recorded, what the two fields show after a click, and whether a pass
 * is remembered. The helpers find the dialog's EditTexts by walking its view tree, fill them and
 * press the confirm button, so the tests rely on the name field coming before the ID field. Each
 * test runs with fresh application state, so a pass saved in one test does not hide the dialog in
 * another.
 */
package com.norvinor.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bytedance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AiwuRealNameActivityTest {

    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first in child order, so the list follows the order in which the form added its
     * fields: name at index 0, ID at index 1.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<EditText> confirm(AlertDialog dialog, String name, String idNumber) {
        List<EditText> fields = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(name);
        fields.get(1).setText(idNumber);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the click posted, such as the dismissal, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return fields;
    }

    @Test
    public void startShowsTheScreenWithItsButton() {
        AiwuRealNameActivity activity = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get();
        assertTrue(ShadowLog.getLogsForTag("king_log").stream().anyMatch(log -> log.msg.equals("onCreate")));
        assertNotNull(activity.findViewById(R.id.open_again));
    }

    @Test
    public void buttonOpensAnotherInstanceThatChecksToo() {
        AiwuRealNameActivity activity = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get();
        activity.findViewById(R.id.open_again).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AiwuRealNameActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(AiwuRealNameActivity.class, next).setup();
        // Each activity has its own decor view and tag, so the second instance shows a second
        // dialog instead of being blocked by the first.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rightNameAndIdPassTheCheckForGood() {
        Robolectric.buildActivity(AiwuRealNameActivity.class).setup();
        AlertDialog dialog = shownDialog();
        assertTrue(dialog.isShowing());

        confirm(dialog, "张三", "11010519491231002X");
        assertFalse(dialog.isShowing());

        // Clears the recorded dialogs, so getLatestDialog returns null unless the new instance
        // shows one; the preference saved above is still there.
        ShadowDialog.reset();
        Robolectric.buildActivity(AiwuRealNameActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongIdOrBlankNameKeepsTheDialogOpen() {
        ActivityController<AiwuRealNameActivity> controller = Robolectric.buildActivity(AiwuRealNameActivity.class).setup();
        AlertDialog dialog = shownDialog();

        // This number's sum is 167, remainder 2, which calls for 'X', so the final '1' fails the
        // check.
        List<EditText> fields = confirm(dialog, "张三", "110105194912310021");
        assertTrue(dialog.isShowing());
        assertNotNull(fields.get(1).getError());

        // Blank after trimming while the ID is valid, so only the name error can keep the dialog
        // open.
        fields = confirm(dialog, "  ", "11010519491231002X");
        assertTrue(dialog.isShowing());
        assertNotNull(fields.get(0).getError());

        // The 'X' sits among the first 17 characters and fails the digit test even though the
        // length is 18.
        confirm(dialog, "张三", "1101051949123100X2");
        assertTrue(dialog.isShowing());

        // On resume the window tag still holds the showing dialog, so no new one is added.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Nothing was saved: a new instance still asks.
        Robolectric.buildActivity(AiwuRealNameActivity.class).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
