/*
 * Exercises ixvodorPrinterMessageBox toasts and dialogs under Robolectric. Toast tests read text,
 * duration and gravity through ShadowToast and wait for a timed toast to be cancelled. Dialog
 * tests find the latest dialog, walk its visible views for texts and buttons, compare its
 * background with the bundled image, then click or press back and idle the main looper before
 * checking which action ran and whether the dialog closed.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Toasts and the alert/confirm boxes of ixvodorPrinterMessageBox. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

    /**
     * The application context, not an activity, is what the boxes are shown on here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void toastShowsTextWithDurationAndPosition() {
        // shortTime must map to Toast.LENGTH_SHORT and bottom to Gravity.BOTTOM.
        ixvodorPrinterMessageBox.ToastMessage("paper out", context, ixvodorPrinterMessageBox.timeType.shortTime,
                ixvodorPrinterMessageBox.positionType.bottom);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("paper out", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals(Gravity.BOTTOM, toast.getGravity());
    }

    @Test
    public void toastWithOwnTimeIsCancelledAfterIt() throws Exception {
        // The int 50 is an own time; the toast is then expected to be cancelled, not merely shown.
        ixvodorPrinterMessageBox.ToastMessage("saved", context, 50, ixvodorPrinterMessageBox.positionType.center);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        long end = System.currentTimeMillis() + 2000;
        while (!shadowOf(toast).isCancelled() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void alertBoxShowsTextsOnBackgroundImageAndConfirms() {
        AtomicInteger confirmed = new AtomicInteger(), cancelled = new AtomicInteger();
        // The last argument, true here, decides whether back cancels, as the next test shows.
        ixvodorPrinterMessageBox.showAlertBox(context, "Label exception", "Paper jam", "remark", "Re-insert label",
                confirmed::incrementAndGet, cancelled::incrementAndGet, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = visibleTexts(dialog);
        assertTrue(texts.toString(), texts.containsAll(List.of("Label exception", "Paper jam", "remark", "Re-insert label", "Confirm")));
        // Only the confirm button is visible in the alert box; collect skips views that are not
        // VISIBLE, so a hidden Cancel is absent.
        assertFalse(texts.contains("Cancel"));
        assertBackgroundIsResourceImage(dialog);

        button(dialog, "Confirm").performClick();
        // Idling the main looper runs anything the click posted, so the counters and the dismiss
        // are settled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed.get());
        assertEquals(0, cancelled.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertBoxCancelledByBackRunsCancelOnlyWhenCancelable() {
        AtomicInteger cancelled = new AtomicInteger();
        // A null confirm action and empty remark and button text are accepted; back with
        // cancelable true runs cancel once.
        ixvodorPrinterMessageBox.showAlertBox(context, "t", "m", "", "", null, cancelled::incrementAndGet, true);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.get());

        // With cancelable false, back must neither run cancel (count stays 1) nor close the
        // dialog.
        ixvodorPrinterMessageBox.showAlertBox(context, "t", "m", "", "", null, cancelled::incrementAndGet, false);
        Dialog fixed = ShadowDialog.getLatestDialog();
        fixed.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.get());
        assertTrue(fixed.isShowing());
    }

    @Test
    public void confirmBoxCancelButtonRunsCancel() {
        AtomicInteger confirmed = new AtomicInteger(), cancelled = new AtomicInteger();
        // The two nulls stand for the middle texts; Cancel and Confirm still appear.
        ixvodorPrinterMessageBox.showConfirmBox(context, "Delete?", "All labels", null, null,
                confirmed::incrementAndGet, cancelled::incrementAndGet);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(dialog).containsAll(List.of("Delete?", "All labels", "Cancel", "Confirm")));
        assertBackgroundIsResourceImage(dialog);

        // Cancel runs only the cancel action and closes the box.
        button(dialog, "Cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, confirmed.get());
        assertEquals(1, cancelled.get());
        assertFalse(dialog.isShowing());
    }

    private static void assertBackgroundIsResourceImage(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The first child of the content view must carry a BitmapDrawable background, or the cast
        // fails the test.
        BitmapDrawable background = (BitmapDrawable) content.getChildAt(0).getBackground();
        Bitmap expected = BitmapFactory.decodeStream(MessageBoxTest.class
                .getResourceAsStream("/com/ixvodor/wewinprinter_resource/dialog_alert_background.png"));
        // sameAs compares size, config and pixels with the image loaded from the classpath.
        assertTrue(expected.sameAs(background.getBitmap()));
    }

    private static List<String> visibleTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Passing null for views collects texts only.
        collect(dialog.getWindow().getDecorView(), texts, null);
        return texts;
    }

    private static Button button(Dialog dialog, String text) {
        List<View> found = new ArrayList<>();
        // The texts gathered here are thrown away; only the views are searched.
        collect(dialog.getWindow().getDecorView(), new ArrayList<>(), found);
        // contentEquals is used because getText returns a CharSequence, not a String.
        for (View v : found) if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        throw new AssertionError("no button " + text);
    }

    private static void collect(View v, List<String> texts, List<View> views) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (views != null) views.add(v);
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }
}
