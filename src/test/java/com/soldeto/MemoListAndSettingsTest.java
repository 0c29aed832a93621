/*
 * Tests the memo grid of one number, the full-size memo screen, the settings list and the
 * Korea-model check, building each activity with Robolectric. Memos are written as single-colour
 * JPEGs into the number's folder, so the memo a screen shows can be told from one pixel's colour.
 * The settings tests read the envHotLine preferences and the app's broadcasts to see what a tap
 * stored and sent.
 */
package com.soldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;

public class MemoListAndSettingsTest extends AppTestBase {

    static void writeMemo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // A 90 by 120 page filled with one colour, so its centre pixel at 45,60 reads as the fill
        // colour within the thresholds the test uses.
        Bitmap memo = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        memo.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            memo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void memoGridListsTheNumbersMemosAndATapOpensOneFullSize() throws Exception {
        // The folder is named with the seven-digit form of a number, the same form the main screen
        // passes as the number extra.
        File folder = new File(FILES, "2345678");
        // The two names differ only in their date digits; this one sorts lower, so in the
        // newest-first grid it lands at position 1.
        writeMemo(new File(folder, "Hotline20240101_100000.jpeg"), Color.BLUE);
        writeMemo(new File(folder, "Hotline20240301_100000.jpeg"), Color.GREEN);
        Intent open = new Intent().putExtra("number", "2345678");
        HotLineMainMemoList list = Robolectric.buildActivity(HotLineMainMemoList.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = list.findViewById(R.id.gridview);
        assertEquals(2, grid.getCount());
        assertEquals(View.GONE, list.findViewById(R.id.empty_memo).getVisibility());

        // The intent started by the tap is passed unchanged to the full-image activity, so the
        // extra it carries decides which file is shown.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent full = shadowOf(list).getNextStartedActivity();
        assertEquals(HotLineMainMemoListFullImageActivity.class.getName(), full.getComponent().getClassName());
        HotLineMainMemoListFullImageActivity image = Robolectric.buildActivity(HotLineMainMemoListFullImageActivity.class, full).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.full_image_view)).getDrawable()).getBitmap();
        // 45,60 is the centre of the 90 by 120 memo; the loose thresholds allow for JPEG colour
        // drift.
        int pixel = shown.getPixel(45, 60);
        assertTrue("the older, blue memo is second", Color.blue(pixel) > 200 && Color.green(pixel) < 50);
    }

    @Test
    public void memoGridOfANumberWithoutMemosShowsTheEmptyMessage() {
        HotLineMainMemoList list = Robolectric.buildActivity(HotLineMainMemoList.class,
                new Intent().putExtra("number", "7654321")).setup().get();
        // No memo was written for this number, so the grid is empty and the empty message shows.
        assertEquals(0, ((GridView) list.findViewById(R.id.gridview)).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_memo).getVisibility());
    }

    static View settingsRow(HotLineMainSetting settings, int position) {
        ListView list = settings.findViewById(R.id.settingsListView);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void themeSwitchAndChoiceAreStoredRecolourAndUpdateTheWidget() {
        HotLineMainSetting settings = Robolectric.buildActivity(HotLineMainSetting.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Before the switch is touched, the status bar has the default theme colour and the theme
        // choices are hidden.
        assertEquals(settings.getResources().getColor(R.color.color_theme_statusbar_default), settings.getWindow().getStatusBarColor());
        Switch themeSwitch = settingsRow(settings, 0).findViewById(R.id.themeSwitch);
        assertEquals(View.GONE, settingsRow(settings, 0).findViewById(R.id.themeSettingGroup).getVisibility());

        // Turning the switch on stores it, sends the app's own widget update broadcast as the
        // first broadcast, gives the status bar the ani colour and shows the choices.
        themeSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSharedPreferences("envHotLine", 0).getBoolean("isThemeSwitchBtnChecked", false));
        assertEquals("com.soldeto.APPWIDGET_UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(settings.getResources().getColor(R.color.color_theme_statusbar_ani), settings.getWindow().getStatusBarColor());

        RadioGroup group = settingsRow(settings, 0).findViewById(R.id.themeSettingGroup);
        assertEquals(View.VISIBLE, group.getVisibility());
        group.findViewById(R.id.heroBtn).performClick();
        assertEquals(Common.THEME_HERO, app.getSharedPreferences("envHotLine", 0).getInt("currentMemoTheme", -1));
        assertEquals(settings.getResources().getColor(R.color.color_theme_statusbar_hero), settings.getWindow().getStatusBarColor());
        // A count of 2 means choosing hero sent exactly one more broadcast.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void settingsRowsOpenHelpStoreMailTermsAndPrivacy() throws Exception {
        HotLineMainSetting settings = Robolectric.buildActivity(HotLineMainSetting.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = settings.findViewById(R.id.settingsListView);
        assertEquals(6, list.getCount());
        // null marks rows 0, 2 and 3, which open no screen of this app; row 0 holds the theme
        // controls and the loop starts at row 1.
        String[] screens = { null, HotLineMainSettingHelp.class.getName(), null, null,
                HotLineMainSettingTermsOfService.class.getName(), HotLineMainSettingPersonalInformation.class.getName() };
        for (int position = 1; position < 6; position++) {
            list.performItemClick(settingsRow(settings, position), position, position);
            Intent started = shadowOf(settings).getNextStartedActivity();
            if (position == 2) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("https://play.google.com/store/apps/details?id=com.soldeto", started.getDataString());
            } else if (position == 3) {
                // Row 3 starts a chooser with the mail intent inside it, which has mailto data and
                // a body naming the device model, SDK level and app version.
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto", mail.getData().getScheme());
                String text = mail.getStringExtra(Intent.EXTRA_TEXT);
                assertTrue(text.contains("Model Number : " + Build.MODEL));
                assertTrue(text.contains("Android Version : " + Build.VERSION.SDK_INT));
                assertTrue(text.contains("HotLine Version : 1.1"));
            } else {
                assertEquals(screens[position], started.getComponent().getClassName());
                // Rows 1, 4 and 5 are each built from their started intent, and the first text
                // view on each must not be empty.
                android.app.Activity screen = Robolectric.buildActivity(
                        Class.forName(screens[position]).asSubclass(android.app.Activity.class), started).setup().get();
                View content = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                assertTrue(((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().length() > 0);
            }
        }
    }

    @Test
    public void aKoreanDeviceIsAKoreaModel() {
        // Overriding ro.csc.countryiso_code to kr is enough for IsKoreaModel to return true.
        ShadowSystemProperties.override("ro.csc.countryiso_code", "kr");
        assertTrue(Common.IsKoreaModel());
    }
}
