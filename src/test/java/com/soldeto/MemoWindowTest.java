/*
 * Tests the floating memo window HotLineMemo under Robolectric, driving it the way a user would.
 * Each test starts the service through open with a number and a launch type, then presses its
 * buttons and sends touch events to the drawing board, the title bar or the mini handle. It then
 * checks view visibility, window attributes, the "envHotLine" preferences and any files written.
 * The helpers all read the memo field that open sets, so they only work after open in the same
 * test. Saving finishes off the main thread, so tests poll with waitFor and use stopped to tell
 * whether the window closed.
 */
package com.soldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.soldeto.memo.HotLineMemo;
import com.soldeto.memo.widget.PaintBoard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

public class MemoWindowTest extends AppTestBase {
    /**
     * Expected colour of pen1_btn, checked against the stored "pencolor" preference, the pen
     * button's drawable and a drawn pixel.
     */
    static final int PEN_COLOR_1 = Color.rgb(3, 56, 208);

    /**
     * Set by open and replaced on each later open, so the helpers below always act on the most
     * recently started window.
     */
    private HotLineMemo memo;

    /**
     * Sends the same action and "number"/"launchtype" extras a real caller would, then idles the
     * main looper for a second so work the service posted while laying out its window has run
     * before the first assertion.
     */
    private HotLineMemo open(String number, int launchType) {
        Intent intent = new Intent("com.action.MINI_MODE_SERVICE").setClassName(app, HotLineMemo.class.getName())
                .putExtra("number", number).putExtra("launchtype", launchType);
        memo = Robolectric.buildService(HotLineMemo.class, intent).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return memo;
    }

    /**
     * Looks views up in the memo's own window rather than an activity, because the memo is a
     * service.
     */
    private View view(int id) {
        return memo.findViewById(id);
    }

    /**
     * Idles the looper after the click so handlers the click posted, such as hiding a palette,
     * have run before the caller checks state.
     */
    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Relies on the PaintBoard being the first child of canvas_container.
     */
    private PaintBoard board() {
        return (PaintBoard) ((RelativeLayout) view(R.id.canvas_container)).getChildAt(0);
    }

    /**
     * Down time and event time are equal and meta state is 0, and x and y are local to the view;
     * the event is recycled once dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Draws a horizontal line from x=20 to x=120 through one MOVE at x=70, so pixel(70, y) samples
     * the middle of the stroke.
     */
    private void stroke(float y) {
        touch(board(), MotionEvent.ACTION_DOWN, 20, y);
        touch(board(), MotionEvent.ACTION_MOVE, 70, y);
        touch(board(), MotionEvent.ACTION_UP, 120, y);
    }

    /**
     * Renders the whole board into a new ARGB_8888 bitmap so the result reflects what is really
     * drawn, including the background; the board must already be laid out, because createBitmap
     * rejects a zero width or height.
     */
    private int pixel(int x, int y) {
        Bitmap shown = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
        board().draw(new Canvas(shown));
        return shown.getPixel(x, y);
    }

    private int color(int id) {
        return memo.getResources().getColor(id);
    }

    /**
     * Checks once, then up to 100 more times with a 50 ms sleep and a main-looper idle before each
     * check, about five seconds in all, and fails the test if the condition never holds;
     * PushAndServerTest reuses it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /**
     * Consumes the next recorded stopped-service intent, so a second call only sees a later stop;
     * returns true only when that intent names HotLineMemo.
     */
    private boolean stopped() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped != null && HotLineMemo.class.getName().equals(stopped.getComponent().getClassName());
    }

    @Test
    public void drawsInThePenColourWithEraserClearAllThemesAndMinimise() {
        // The window is shown as a dialog, and the width check proves the board was given a real
        // size.
        open("01012345678", 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(board().getWidth() > 100);

        // The pen button opens the palette, and choosing pen 1 closes it, selects only that pen,
        // stores its colour and tints the pen button with it.
        click(R.id.penBtn);
        assertEquals(View.VISIBLE, view(R.id.color_select_layout).getVisibility());
        click(R.id.pen1_btn);
        assertEquals(View.GONE, view(R.id.color_select_layout).getVisibility());
        assertTrue(view(R.id.pen1_btn).isSelected());
        assertFalse(view(R.id.pen6_btn).isSelected());
        assertEquals(PEN_COLOR_1, app.getSharedPreferences("envHotLine", 0).getInt("pencolor", 0));
        assertEquals(PEN_COLOR_1, ((ColorDrawable) ((android.widget.ImageButton) view(R.id.penBtn)).getDrawable()).getColor());

        // getUndoSize is true on an untouched board and turns false once a stroke is drawn.
        assertTrue(board().getUndoSize());
        stroke(50);
        assertEquals(PEN_COLOR_1, pixel(70, 50));
        assertFalse(board().getUndoSize());

        // The eraser paints in the current theme's background colour, so the erased middle of the
        // line matches color_bg_10.
        click(R.id.eraseBtn);
        assertEquals(View.VISIBLE, view(R.id.clearallBtn).getVisibility());
        stroke(50);
        assertEquals(color(R.color.color_bg_10), pixel(70, 50));

        // A second line at y=80 is wiped by clear all, which also makes getUndoSize true again and
        // reselects the pen.
        stroke(80);
        click(R.id.clearallBtn);
        assertEquals(color(R.color.color_bg_10), pixel(70, 80));
        assertTrue(board().getUndoSize());
        assertTrue(view(R.id.penBtn).isSelected());

        // Picking theme 3 stores 2 under "bgcolor" and repaints both the board background and the
        // title bar in theme 3's colours.
        click(R.id.themeBtn);
        assertEquals(View.VISIBLE, view(R.id.layout_changethemeview).getVisibility());
        click(R.id.theme3_btn);
        assertEquals(View.GONE, view(R.id.layout_changethemeview).getVisibility());
        assertTrue(view(R.id.theme3_btn).isSelected());
        assertEquals(2, app.getSharedPreferences("envHotLine", 0).getInt("bgcolor", -1));
        assertEquals(color(R.color.color_bg_03), pixel(70, 80));
        assertEquals(color(R.color.color_title_03), ((ColorDrawable) view(R.id.title_layout).getBackground()).getColor());

        // Minimising shrinks the window to width 136 and swaps the title bar for the mini handle.
        int width = memo.getAttributes().width;
        click(R.id.minimize_btn);
        assertEquals(136, memo.getAttributes().width);
        assertEquals(View.VISIBLE, view(R.id.change_size_mini).getVisibility());
        assertEquals(View.GONE, view(R.id.title_layout).getVisibility());
        int miniX = memo.getAttributes().x, miniY = memo.getAttributes().y;
        // Dragging the handle 20 pixels right (x 30 to 50, y fixed at 5) moves the window by +20
        // in x only and keeps it minimised.
        touch(view(R.id.change_size_mini), MotionEvent.ACTION_DOWN, 30, 5);
        touch(view(R.id.change_size_mini), MotionEvent.ACTION_MOVE, 50, 5);
        touch(view(R.id.change_size_mini), MotionEvent.ACTION_UP, 50, 5);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, view(R.id.change_size_mini).getVisibility()); // moved, not restored
        assertEquals(miniX + 20, memo.getAttributes().x);
        assertEquals(miniY, memo.getAttributes().y);
        // A touch without movement counts as a tap and restores the original width and the title
        // bar.
        touch(view(R.id.change_size_mini), MotionEvent.ACTION_DOWN, 5, 5);
        touch(view(R.id.change_size_mini), MotionEvent.ACTION_UP, 5, 5);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(width, memo.getAttributes().width);
        assertEquals(View.VISIBLE, view(R.id.title_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.change_size_mini).getVisibility());

        // Dragging the title from (100, 2) to (90, 22) moves the window by (-10, +20).
        int x = memo.getAttributes().x, y = memo.getAttributes().y;
        touch(view(R.id.title_layout), MotionEvent.ACTION_DOWN, 100, 2);
        touch(view(R.id.title_layout), MotionEvent.ACTION_MOVE, 90, 22);
        touch(view(R.id.title_layout), MotionEvent.ACTION_UP, 90, 22);
        assertEquals(x - 10, memo.getAttributes().x);
        assertEquals(y + 20, memo.getAttributes().y);
    }

    @Test
    public void saveWritesTheJpegUnderTheLastSevenDigitsAndClosesTheWindow() throws Exception {
        // Stripping the dashes gives "01012345678", whose last seven digits, "2345678", become the
        // preference key and folder name.
        open("010-1234-5678".replace("-", ""), 0);
        stroke(50);
        click(R.id.save_btn);
        SharedPreferences prefs = app.getSharedPreferences("envHotLine", 0);
        // The save finishes in the background, so the test waits for the path to be recorded
        // before reading it.
        waitFor(() -> prefs.contains("2345678"));
        String path = prefs.getString("2345678", null);
        assertTrue(path.startsWith(FILES.getPath() + "/2345678/Hotline"));
        // With no theme picked in this test, the saved theme value is 9.
        assertEquals(9, prefs.getInt("2345678_Theme", -1));
        // The window stops itself only after the file has been written, so the size check follows
        // the stop.
        waitFor(this::stopped);
        assertTrue(new File(path).length() > 0);
        assertEquals(app.getString(R.string.hotmemo_memo_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.soldeto.APPWIDGET_UPDATE".equals(i.getAction())));
    }

    @Test
    public void saveWithoutANumberOrWhereTheFileCannotBeWrittenFailsAndKeepsTheWindow() throws Exception {
        // With a null number the save has no key to file under, so it shows the "failed" toast and
        // the window stays open.
        open(null, 0);
        stroke(50);
        click(R.id.save_btn);
        waitFor(() -> app.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stopped());

        // Clears earlier toasts so the next wait cannot match the first failure's toast.
        ShadowToast.reset();
        File blocker = new File(FILES, "2345678");
        blocker.createNewFile(); // a file stands where the number's folder belongs
        open("01012345678", 0);
        stroke(50);
        click(R.id.save_btn);
        waitFor(() -> app.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stopped());

        // Once the blocking file is gone, the same window saves and stops, which shows the failed
        // attempt left it usable.
        blocker.delete();
        click(R.id.save_btn);
        waitFor(this::stopped);
        String path = app.getSharedPreferences("envHotLine", 0).getString("2345678", null);
        assertTrue(path.startsWith(FILES.getPath() + "/2345678/Hotline"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeStartGivesTheWindowItsHeight() {
        // Started in landscape, the window still gives the board a real height.
        open("01012345678", 0);
        assertTrue(board().getHeight() > 100);
    }

    @Test
    public void carModeSavesTheDrawnMemo() throws Exception {
        // The car-mode-changed broadcast makes a drawn memo save and close just as the save button
        // does.
        open("01012345678", 0);
        stroke(50);
        app.sendBroadcast(new Intent("com.sec.android.automotive.drivelink.carmodechanged"));
        waitFor(this::stopped);
        assertTrue(new File(app.getSharedPreferences("envHotLine", 0).getString("2345678", "")).length() > 0);
    }

    /** Draws a stroke, presses a share button and returns what the app started after saving. */
    private Intent drawAndPress(int button) throws Exception {
        open("01012345678", 0);
        stroke(50);
        click(button);
        // Peeks so the wait does not consume the intent, then takes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void facebookButtonSavesThenSharesTheJpegToMessenger() throws Exception {
        // The share button saves first and passes the saved path as "imagepath", which equals the
        // path recorded for the number.
        Intent share = drawAndPress(R.id.facebook_btn);
        assertEquals(FacebookSendMsg.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("imagepath");
        assertEquals(app.getSharedPreferences("envHotLine", 0).getString("2345678", null), path);

        // Launched normally, FacebookSendMsg opens the market details link and finishes.
        FacebookSendMsg send = Robolectric.buildActivity(FacebookSendMsg.class, share).setup().get();
        Intent messenger = shadowOf(send).getNextStartedActivity();
        assertEquals("market://details?id=com.facebook.orca", messenger.getDataString());
        assertTrue(send.isFinishing());

        // Messenger opening it to reply in a thread gets the JPEG back for that thread
        android.os.Bundle thread = new android.os.Bundle();
        thread.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
        android.os.Bundle appLink = new android.os.Bundle();
        appLink.putBundle("extras", thread);
        // An ACTION_PICK with the platform category and the thread token nested in
        // "al_applink_data" gets RESULT_OK, carrying the same token and a URI to the same file.
        Intent reply = new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("al_applink_data", appLink).putExtra("imagepath", path);
        FacebookSendMsg replying = Robolectric.buildActivity(FacebookSendMsg.class, reply).setup().get();
        assertTrue(replying.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(replying).getResultCode());
        Intent result = shadowOf(replying).getResultIntent();
        assertEquals("thread-1", result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
        assertEquals(path, result.getData().getPath());
    }

    @Test
    public void shareViaButtonSavesThenOffersTheJpeg() throws Exception {
        // ShareVia wraps an image/jpeg ACTION_SEND in a chooser, and its stream URI points at the
        // saved file.
        Intent share = drawAndPress(R.id.sharevia_btn);
        assertEquals(ShareVia.class.getName(), share.getComponent().getClassName());

        ShareVia shareVia = Robolectric.buildActivity(ShareVia.class, share).setup().get();
        Intent chooser = shadowOf(shareVia).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(new File(share.getStringExtra("imagepath")).getPath(),
                ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shareVia.isFinishing());
    }

    @Test
    public void closeEmptyAtOnceDrawnAsksDiscardOrCancel() {
        // Closing after drawing asks first: the neutral button keeps the window, and the positive
        // button closes it without creating the number's folder.
        open("01012345678", 0);
        stroke(50);
        click(R.id.close_btn);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(stopped());

        click(R.id.close_btn);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stopped());
        assertFalse(new File(FILES, "2345678").exists());

        // An untouched memo closes at once without a dialog.
        open("01012345678", 0);
        click(R.id.close_btn);
        assertTrue(stopped());
    }

    @Test
    public void backKeyClosesAnEmptyMemoAndAnIncomingCallMinimises() {
        open("01012345678", 0);
        // A ringing call minimises the window to width 136 rather than closing it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(136, memo.getAttributes().width);
        assertFalse(stopped());

        // Back sent as key down then key up on the memo's dialog closes the memo, since nothing
        // was drawn.
        Dialog window = ShadowDialog.getLatestDialog();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(stopped());
    }

    @Test
    public void launchTypeOneReopensTheLastMemoOnItsTheme() throws Exception {
        // Prepares a red memo and theme 4 under the number's key, as an earlier save would have
        // left them.
        File last = new File(FILES, "2345678/Hotline20240101_100000.jpeg");
        MemoListAndSettingsTest.writeMemo(last, Color.RED);
        app.getSharedPreferences("envHotLine", 0).edit().putString("2345678", last.getPath())
                .putInt("2345678_Theme", 4).commit();
        // Launch type 1 reloads the stored memo onto the board and applies its saved theme, so
        // theme 4 gives the title bar color_title_05.
        open("2345678", 1);
        int shown = pixel(40, 40);
        assertTrue(Color.red(shown) > 200 && Color.green(shown) < 50);
        assertEquals(color(R.color.color_title_05), ((ColorDrawable) view(R.id.title_layout).getBackground()).getColor());
        // Loading a memo does not count as drawing, and the window stays open.
        assertTrue(board().getUndoSize());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
