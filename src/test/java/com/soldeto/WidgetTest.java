/*
 * Tests the HotLineWidget home-screen widget. store inserts contact rows through DBManager, and
 * widget hosts the widget through Robolectric's AppWidgetManager shadow and sends the app's update
 * broadcast. Tests then read the current views, tap cells and inspect the activities and services
 * started and the database order. view, tap, text and shows all use the widgetId that widget sets,
 * so widget must run first in each test. A local HotServer covers the widget's yap, and the last
 * test checks the result HotLineWidgetConfigure returns.
 */
package com.soldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldeto.contact.DBManager;
import com.soldeto.contact.widget.HotLineWidget;
import com.soldeto.contact.widget.HotLineWidgetConfigure;
import com.soldeto.memo.HotLineMemo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import standin.HotServer;

public class WidgetTest extends AppTestBase {
    /**
     * Set by widget; view looks the views up again on each call, so taps and reads see the latest
     * update.
     */
    private int widgetId;

    /**
     * idx is the slot (0 is the large one) and lastCall is in milliseconds; a birthday also sets
     * the event type, which the widget shows as "Birthday : " followed by the date.
     */
    private void store(int idx, String name, String number, String lastCall, String birthday) {
        HashMap<String, String> row = new HashMap<>();
        row.put("idx", "" + idx);
        row.put("name", name);
        row.put("number", number);
        row.put("lastcall", lastCall);
        if (birthday != null) {
            row.put("date", birthday);
            row.put("eventtype", "Birthday");
        }
        DBManager.GetInstance(app).Insert(row);
    }

    /** The launcher's part: hosts the widget, then the app asks it to update as it does after a change. */
    private View widget() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HotLineWidget.class, R.layout.hot_line_widget);
        app.sendBroadcast(new Intent("com.soldeto.APPWIDGET_UPDATE"));
        ShadowLooper.idleMainLooper();
        return view();
    }

    private View view() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private void tap(int id) {
        view().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null for a hidden text view, so a null expectation means the text is not shown.
     */
    private String text(int id) {
        TextView text = view().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Compares the shown bitmap pixel for pixel with the decoded drawable resource.
     */
    private boolean shows(int id, int drawable) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) view().findViewById(id)).getDrawable()).getBitmap();
        return shown.sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    @Test
    public void showsTheLargeContactInFullAndTheSmallOnes() throws Exception {
        // Alice fills the large slot with an event, a last call, an SMS, a photo and a memo, while
        // Bob has only a name.
        store(0, "Alice", "01012345678", "1700000000000", "1990-05-01");
        store(1, "Bob", "01099998888", "0", null);
        addSms("01012345678", 1000, "see you");
        Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File images = new File(app.getFilesDir(), "contactimage");
        images.mkdirs();
        // The photo is stored under the contact's number; it is PNG despite the .jpeg name, and
        // BitmapFactory detects the format from the content.
        try (FileOutputStream out = new FileOutputStream(new File(images, "01012345678.jpeg"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File memo = new File(FILES, "2345678/Hotline20240101_100000.jpeg");
        MemoListAndSettingsTest.writeMemo(memo, Color.BLUE);
        app.getSharedPreferences("envHotLine", 0).edit().putString("2345678", memo.getPath()).commit();

        widget();
        assertEquals("Alice", text(R.id.layout_contact_name));
        assertEquals("Birthday : 1990-05-01", text(R.id.layout_contact_event));
        // The expected text comes from the widget's own formatter, so the test does not depend on
        // locale or time zone.
        assertEquals(HotLineWidget.timeToString(1700000000000L), text(R.id.layout_contact_lastcall_time));
        assertEquals("see you", text(R.id.layout_contact_lastmms));
        assertEquals(null, text(R.id.image_btn_people_large_text));
        // The centre of the 96x96 photo must still be red in the large image.
        int large = ((BitmapDrawable) ((ImageView) view().findViewById(R.id.image_btn_people_large)).getDrawable()).getBitmap().getPixel(48, 48);
        assertEquals(Color.RED, large);
        // The memo thumbnail, sampled at (45, 60), must be mostly blue.
        int thumb = ((BitmapDrawable) ((ImageView) view().findViewById(R.id.selected_contact_memo)).getDrawable()).getBitmap().getPixel(45, 60);
        assertTrue(Color.blue(thumb) > 200 && Color.red(thumb) < 50);
        // A contact with no photo shows its initial over the no-image picture, and an empty slot
        // shows the default picture with no text.
        assertEquals("B", text(R.id.image_btn_people_1_text));
        assertTrue(shows(R.id.image_btn_people_1, R.drawable.contacts_preview_default_no_image));
        assertEquals(null, text(R.id.image_btn_people_2_text));
        assertTrue(shows(R.id.image_btn_people_2, R.drawable.contacts_preview_default));
        assertTrue(shows(R.id.image_btn_call, R.drawable.voicecall_endcall_ic_call));

        // Tapping an empty slot opens the main activity.
        tap(R.id.image_btn_people_3);
        assertEquals(HotLineMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingASmallContactSwapsItIntoTheLargeSlot() {
        store(0, "Alice", "01012345678", "0", null);
        store(1, "Bob", "01099998888", "0", null);
        widget();
        // Tapping a small contact swaps it with the large one, both on screen and in the database,
        // where Alice now has idx 1.
        tap(R.id.image_btn_people_1);
        assertEquals("Bob", text(R.id.layout_contact_name));
        assertEquals("A", text(R.id.image_btn_people_1_text));
        // Read without moveToFirst, so this relies on getDbCursor returning a cursor already on
        // its first row.
        android.database.Cursor rows = DBManager.GetInstance().getDbCursor();
        assertEquals("Bob", rows.getString(rows.getColumnIndex("name")));
        rows.moveToNext();
        assertEquals("Alice", rows.getString(rows.getColumnIndex("name")));
        assertEquals("1", rows.getString(rows.getColumnIndex("idx")));
    }

    @Test
    public void callVideoCallAndMessageTheLargeContact() {
        store(0, "Alice", "01012345678", "0", null);
        widget();
        // Call uses ACTION_CALL with no "videocall" extra, video call uses the same tel: URI with
        // "videocall" true, and message opens an sms: URI.
        tap(R.id.layout_call);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());
        assertFalse(call.hasExtra("videocall"));
        tap(R.id.layout_video_call);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:01012345678", video.getDataString());
        assertTrue(video.getBooleanExtra("videocall", false));
        tap(R.id.layout_message);
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        assertEquals("sms:01012345678", message.getDataString());
    }

    @Test
    public void yapFromTheWidgetReachesTheServer() throws Exception {
        // The server stores memos under the app's cache folder, and finally stops it even when an
        // assertion fails.
        HotServer server = new HotServer(8080, new File(app.getCacheDir(), "memoDb")).start();
        try {
            new java.net.URL("http://hotline.example:8080/HotServer/regist?regId=friend-phone&regNum=2345678").openStream().close();
            store(0, "Alice", "01012345678", "0", null);
            widget();
            tap(R.id.image_btn_YAP);
            drainBackground();
            // Exactly one yap push reaches the registered friend, with this phone's digits and
            // invite "false".
            assertEquals(1, server.pushes().size());
            assertEquals("friend-phone", server.pushes().get(0).registrationId);
            assertEquals(Map.of("fromNum", MY_LAST7, "invite", "false"), server.pushes().get(0).data);
        } finally {
            server.stop();
        }
    }

    @Test
    public void memoTapReopensTheLastMemoOrOpensTheAppWithoutContacts() {
        // With no contacts, tapping the memo opens the main activity.
        widget();
        tap(R.id.selected_contact_memo);
        assertEquals(HotLineMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        store(0, "Alice", "01012345678", "0", null);
        // With a contact, the tap starts the memo service with launch type 1 and the number's last
        // seven digits.
        tap(R.id.selected_contact_memo);
        Intent memo = shadowOf(app).getNextStartedService();
        assertEquals(HotLineMemo.class.getName(), memo.getComponent().getClassName());
        assertEquals("com.action.MINI_MODE_SERVICE", memo.getAction());
        assertEquals("2345678", memo.getStringExtra("number"));
        assertEquals(1, memo.getIntExtra("launchtype", 0));

        // A three-digit number is passed whole as "119", and the tap also refreshes the widget, so
        // the new name shows.
        DBManager.GetInstance().Delete("idx=?", new String[] { "0" });
        store(0, "Ambulance", "119", "0", null);
        tap(R.id.selected_contact_memo);
        assertEquals("Ambulance", text(R.id.layout_contact_name));
        assertEquals("119", shadowOf(app).getNextStartedService().getStringExtra("number"));
    }

    @Test
    public void themeSettingChangesTheCallIcons() {
        store(0, "Alice", "01012345678", "0", null);
        widget();
        // With the theme switch on and THEME_HERO stored, the next update swaps in the hero call,
        // video call and message icons.
        app.getSharedPreferences("envHotLine", 0).edit().putBoolean("isThemeSwitchBtnChecked", true)
                .putInt("currentMemoTheme", Common.THEME_HERO).commit();
        app.sendBroadcast(new Intent("com.soldeto.APPWIDGET_UPDATE"));
        ShadowLooper.idleMainLooper();
        assertTrue(shows(R.id.image_btn_call, R.drawable.voicecall_endcall_ic_call_hero));
        assertTrue(shows(R.id.image_btn_video_call, R.drawable.voicecall_endcall_ic_videocall_hero));
        assertTrue(shows(R.id.image_btn_message, R.drawable.voicecall_endcall_ic_message_hero));
    }

    @Test
    public void configureAnswersOkWithTheWidgetIdOrCancelsWithoutExtras() {
        widget();
        // Given a widget id, the configure activity finishes at once with RESULT_OK and echoes
        // that id back.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        HotLineWidgetConfigure ok = Robolectric.buildActivity(HotLineWidgetConfigure.class, configure).create().get();
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals(widgetId, shadowOf(ok).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Without extras it finishes with RESULT_CANCELED.
        HotLineWidgetConfigure cancelled = Robolectric.buildActivity(HotLineWidgetConfigure.class).create().get();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
