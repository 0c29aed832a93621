/*
 * Renders a home-screen widget from a table of up to five stored contacts and turns taps on it
 * into contact swaps, calls, messages, memo launches and "Yap" sends. Every tap is wired to a
 * broadcast back to this same provider, with a distinguishing extra. onReceive reads that extra,
 * changes the database where needed, rebuilds every widget instance through widgetUpdate and then
 * runs the requested action. widgetUpdate fills the layout through setContactsWidget, which reads
 * DBManager rows keyed by "idx" (0 is the large slot, 1 to 4 the small ones). It then applies the
 * theme icons chosen in the "envHotLine" preferences.
 */
package com.soldeto.contact.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.soldeto.Common;
import com.soldeto.HotLineMainActivity;
import com.soldeto.R;
import com.soldeto.contact.DBManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class HotLineWidget extends AppWidgetProvider {
    private static final String TAG = "HotLineWidget";
    /**
     * Same string as the framework's APPWIDGET_ENABLED action; onReceive compares it to trigger an
     * extra refresh.
     */
    private static final String WIDGET_ENABLED = "android.appwidget.action.APPWIDGET_ENABLED";
    /**
     * App-specific broadcast action; receiving it makes onReceive rebuild every widget instance so
     * a new theme shows.
     */
    private static final String WIDGET_THEME_UPDATE = "com.soldeto.APPWIDGET_UPDATE";
    private static final String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    /**
     * Extra values sent when a small avatar is tapped; changeWidgetPosition uses them as the
     * target idx to trade with the large slot, which is idx "0" and so has no constant here.
     */
    private static final String WIDGET_CONTACTS_FIRST = "1";
    private static final String WIDGET_CONTACTS_SECOND = "2";
    private static final String WIDGET_CONTACTS_THIRD = "3";
    private static final String WIDGET_CONTACTS_FOURTH = "4";
    /**
     * Each broadcast PendingIntent gets its own request code because the intents differ only in
     * extras, which Intent.filterEquals ignores; with a shared code all buttons would resolve to
     * one PendingIntent and send the same extras.
     */
    private static final int WIDGET_CONTACTS_FIRST_REQEST_CODE = 5;
    private static final int WIDGET_CONTACTS_SECOND_REQEST_CODE = 6;
    private static final int WIDGET_CONTACTS_THIRD_REQEST_CODE = 7;
    private static final int WIDGET_CONTACTS_FOURTH_REQEST_CODE = 8;
    private static final int WIDGET_CONTACTS_LAUNCH_REQEST_CODE = 9;
    private static final int WIDGET_CONTACTS_YAP_REQEST_CODE = 10;
    /**
     * Assigned in widgetUpdate before it is read. A provider instance is created per broadcast, so
     * this field and currentThemeType do not carry over between broadcasts.
     */
    private SharedPreferences pref;
    private int currentThemeType = Common.THEME_DEFAULT;
    /**
     * Static, so it is shared by all instances in the process; set from the idx 0 row by both
     * widgetUpdate and setContactsWidget.
     */
    private static String selected_number;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(TAG, "onUpdate()");

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId :  appWidgetIds) {
            // Create an Intent to launch HotLineMainActivity
            Intent intent_add_contact = new Intent(context, HotLineMainActivity.class);
            // Request code 0 and no flags; every "open main activity" click in this class builds
            // the same intent and so resolves to the same PendingIntent.
            PendingIntent pendingIntent_add_contact = PendingIntent.getActivity(context, 0, intent_add_contact, 0);

            // Get the layout for the App Widget and attach an on-click listener to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hot_line_widget);
            //To add a contact
            views.setOnClickPendingIntent(R.id.image_btn_people_large, pendingIntent_add_contact);
            // Every small avatar starts out opening the main activity; setContactsWidget later
            // replaces this for slots that hold a contact.
            views.setOnClickPendingIntent(R.id.image_btn_people_1, pendingIntent_add_contact);
            views.setOnClickPendingIntent(R.id.image_btn_people_2, pendingIntent_add_contact);
            views.setOnClickPendingIntent(R.id.image_btn_people_3, pendingIntent_add_contact);
            views.setOnClickPendingIntent(R.id.image_btn_people_4, pendingIntent_add_contact);
            // Tell the AppWidgetManager to perform an update on the current app widget
            updateAppWidget(context, appWidgetManager, appWidgetId);
            // Pushes these views to all ids, after updateAppWidget has sent a bare layout for the
            // current id.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context);
        int[] ids = appwidgetmanager.getAppWidgetIds(new ComponentName(context, HotLineWidget.class));
        for(int appWidgetId : ids) {
            widgetUpdate(context, appwidgetmanager, appWidgetId);
        }
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // For framework actions such as APPWIDGET_UPDATE and APPWIDGET_ENABLED, super dispatches
        // to onUpdate or onEnabled first. The widgetUpdate loop below then pushes the full views,
        // which replace what those methods sent.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context);
        int[] ids = appwidgetmanager.getAppWidgetIds(new ComponentName(context, HotLineWidget.class));
        // The swap has to run before the refresh below, so the rebuilt widgets already show the
        // new slot order.
        if (intent.getExtras() != null && intent.getExtras().getString("widgetposition") != null) {
            changeWidgetPosition(context, intent);
        }

        for(int appWidgetId : ids) {
            widgetUpdate(context, appwidgetmanager, appWidgetId);
        }

        if (intent.getExtras() != null && intent.getExtras().getBoolean("launchmemo")) {
            startHotMemo(context);
        }
        // At most one of call, video call, message or Yap runs per broadcast, checked in that
        // order. The memo launch above is checked separately, but each button's intent carries
        // only one of these extras.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("call")) {
            startCall(context);
        } else if (intent.getExtras() != null && intent.getExtras().getBoolean("videocall")) {
            startVideoCall(context);
        } else if (intent.getExtras() != null && intent.getExtras().getBoolean("message")) {
            startMessage(context);
        } else if (intent.getExtras() != null && intent.getExtras().getString("yap") != null) {
            startYap(context);
        }
        // These actions cause a second full refresh right after the one above.
        if (action != null
                && (action.equals(WIDGET_ENABLED)
                || action.equals(WIDGET_UPDATE)
                || action.equals(WIDGET_THEME_UPDATE))) {
            for(int appWidgetId : ids) {
                widgetUpdate(context, appwidgetmanager, appWidgetId);
            }
        }
    }

    private void widgetUpdate(Context context, AppWidgetManager appwidgetManager, int appWidgetId) {
        Log.d(TAG, "widgetUpdate()");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hot_line_widget);
        // Reads preferences on each refresh, so a theme switch takes effect on the next broadcast
        // without any cached state.
        pref = context.getSharedPreferences("envHotLine", Context.MODE_PRIVATE);
        // The switch being off forces the default icons. When it is on, the stored
        // "currentMemoTheme" is used, with THEME_ANI as the fallback.
        boolean defaultTheme = pref.getBoolean("isThemeSwitchBtnChecked", false);

        // Fills contacts and click actions first; the theme and memo thumbnail are layered onto
        // the same RemoteViews afterwards.
        setContactsWidget(context, views);

        if (!defaultTheme) {
            currentThemeType = Common.THEME_DEFAULT;
        } else {
            currentThemeType = pref.getInt("currentMemoTheme", Common.THEME_ANI);
        }
        Log.d("TestMemo", "HotLineWidget widgetUpdate_currentThemeType : "+ currentThemeType);
        // This is the no-argument GetInstance. If it returns null, nothing is pushed to the
        // widget, even though setContactsWidget has already filled the views.
        DBManager manager = DBManager.GetInstance();
        if (manager != null) {
            Cursor cursor = null;
            // A failing query is logged and leaves cursor null. The memo thumbnail is then
            // skipped, but the theme icons and the push still happen.
            try {
                cursor = manager.Select("where idx=?", new String[]{"0"});
            } catch (Exception e) {
                Log.e(TAG, "Exception widetUpdate() : " + e);
            }
            if (cursor != null && cursor.moveToFirst()) {
                selected_number = cursor.getString(cursor.getColumnIndex("number"));
                // The preference key is the last seven characters of the number, the same form
                // startHotMemo sends: "01012345678" gives substring(4, 11) = "2345678", and a
                // shorter number such as "12345" is used whole because of Math.max(0, ...). A
                // missing key passes null to loadThumbMemo.
                views.setImageViewBitmap(R.id.selected_contact_memo, Common.loadThumbMemo(pref.getString(selected_number.substring(Math.max(0, selected_number.length() - 7), selected_number.length()),null)));
            }
            if (cursor != null) {
                cursor.close();
            }

            // Only THEME_ANI and THEME_HERO have their own icon sets; any other stored value falls
            // to the default icons.
            switch (currentThemeType) {
                case Common.THEME_ANI:
                    views.setImageViewResource(R.id.image_btn_call, R.drawable.voicecall_endcall_ic_call_ani);
                    views.setImageViewResource(R.id.image_btn_video_call, R.drawable.voicecall_endcall_ic_videocall_ani);
                    views.setImageViewResource(R.id.image_btn_message, R.drawable.voicecall_endcall_ic_message_ani);
                    break;
                case Common.THEME_HERO:
                    views.setImageViewResource(R.id.image_btn_call, R.drawable.voicecall_endcall_ic_call_hero);
                    views.setImageViewResource(R.id.image_btn_video_call, R.drawable.voicecall_endcall_ic_videocall_hero);
                    views.setImageViewResource(R.id.image_btn_message, R.drawable.voicecall_endcall_ic_message_hero);
                    break;
                default:
                    views.setImageViewResource(R.id.image_btn_call, R.drawable.voicecall_endcall_ic_call);
                    views.setImageViewResource(R.id.image_btn_video_call, R.drawable.voicecall_endcall_ic_videocall);
                    views.setImageViewResource(R.id.image_btn_message, R.drawable.voicecall_endcall_ic_message);
                    break;
            }
            // Instruct the widget manager to update the widget
            updateAppWidget(context, appwidgetManager, appWidgetId);
            appwidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Sends a fresh layout with only the widget text set, as a full update; both callers push
     * their complete views right after it.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {

        // Construct the RemoteViews object
        CharSequence widgetText = context.getString(R.string.appwidget_text);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hot_line_widget);

        views.setTextViewText(R.string.appwidget_text, widgetText);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds a broadcast PendingIntent for every button, then reads the contact table twice. The
     * first pass records which idx values exist, and the second assigns rows to slots. Each slot
     * ends up showing a photo or initial, or a placeholder that opens the main activity.
     */
    public static void setContactsWidget(Context context, RemoteViews views) {
        Intent intent_widget_first = new Intent(context, HotLineWidget.class);
        intent_widget_first.putExtra("widgetposition", WIDGET_CONTACTS_FIRST);
        PendingIntent pendingIntent_widget_first = PendingIntent.getBroadcast(context, WIDGET_CONTACTS_FIRST_REQEST_CODE, intent_widget_first, 0);

        Intent intent_widget_second = new Intent(context, HotLineWidget.class);
        intent_widget_second.putExtra("widgetposition", WIDGET_CONTACTS_SECOND);
        PendingIntent pendingIntent_widget_second = PendingIntent.getBroadcast(context, WIDGET_CONTACTS_SECOND_REQEST_CODE, intent_widget_second, 0);

        Intent intent_widget_third = new Intent(context, HotLineWidget.class);
        intent_widget_third.putExtra("widgetposition", WIDGET_CONTACTS_THIRD);
        PendingIntent pendingIntent_widget_third = PendingIntent.getBroadcast(context, WIDGET_CONTACTS_THIRD_REQEST_CODE, intent_widget_third, 0);

        Intent intent_widget_fourth = new Intent(context, HotLineWidget.class);
        intent_widget_fourth.putExtra("widgetposition", WIDGET_CONTACTS_FOURTH);
        PendingIntent pendingIntent_widget_fourth = PendingIntent.getBroadcast(context, WIDGET_CONTACTS_FOURTH_REQEST_CODE, intent_widget_fourth, 0);

        Intent intent_widget_yap = new Intent(context, HotLineWidget.class);
        intent_widget_yap.putExtra("yap", "1");
        PendingIntent pendingIntent_widget_yap = PendingIntent.getBroadcast(context, WIDGET_CONTACTS_YAP_REQEST_CODE, intent_widget_yap, 0);

        Intent intent_launch_memo = new Intent(context, HotLineWidget.class);
        intent_launch_memo.putExtra("launchmemo", true);
        PendingIntent pendingIntent_launch_memo = PendingIntent.getBroadcast(context, WIDGET_CONTACTS_LAUNCH_REQEST_CODE, intent_launch_memo, 0);
        // The memo thumbnail is wired regardless of whether any contact exists; startHotMemo
        // handles the empty case.
        views.setOnClickPendingIntent(R.id.selected_contact_memo, pendingIntent_launch_memo);

        Intent intent_call = new Intent(context, HotLineWidget.class);
        intent_call.putExtra("call", true);
        // Literal codes 11 to 13 continue after the constants (5 to 10) so these three
        // PendingIntents also stay distinct.
        PendingIntent pendingIntent_call = PendingIntent.getBroadcast(context, 11, intent_call, 0);

        Intent intent_video_call = new Intent(context, HotLineWidget.class);
        intent_video_call.putExtra("videocall", true);
        PendingIntent pendingIntent_video_call = PendingIntent.getBroadcast(context, 12, intent_video_call, 0);

        Intent intent_message = new Intent(context, HotLineWidget.class);
        intent_message.putExtra("message", true);
        PendingIntent pendingIntent_message = PendingIntent.getBroadcast(context, 13, intent_message, 0);

        DBManager dbManager = DBManager.GetInstance(context);
        if (dbManager != null) {
            Cursor dbCursor = dbManager.getDbCursor();
            // marks which widget positions (idx) hold a stored contact
            String [] arr = {"0", "0", "0", "0", "0"};
            if (dbCursor.moveToFirst()) {
                for (int i = 0; i < dbCursor.getCount(); i++) {
                    arr[dbCursor.getInt(dbCursor.getColumnIndex("idx"))] = "1";
                    dbCursor.moveToNext();
                }
            }
            dbCursor.close();

            // A second cursor is opened because the first was read to the end and closed.
            dbCursor = dbManager.getDbCursor();

            String name, number, date, eventtype;
            Long lastcall;
            int cnt;

            if (dbCursor.moveToFirst()) {
                // cnt starts at 5 and drops once per row consumed, so at most five rows are read.
                cnt = arr.length;
                // Walks slots in ascending order and hands the next cursor row to each occupied
                // slot, so the right contact lands in each slot only if rows arrive in ascending
                // idx order. For rows with idx 0 and 2, arr is {1,0,1,0,0}: slot 0 gets the first
                // row, slot 1 gets a placeholder, slot 2 gets the second row, and slots 3 and 4
                // get placeholders.
                for (int i = 0; i < 5; i++) {
                    if (arr[i].equals("1") && cnt > 0)
                    {
                        cnt--;
                        Bitmap image;
                        name = dbCursor.getString(dbCursor.getColumnIndex("name"));
                        number = dbCursor.getString(dbCursor.getColumnIndex("number"));
                        // A null result hides the last-message row in the large slot below.
                        String mms = HotLineMainActivity.readSMSMessage(context, number);
                        date = dbCursor.getString(dbCursor.getColumnIndex("date"));
                        eventtype = dbCursor.getString(dbCursor.getColumnIndex("eventtype"));
                        // The photo file is looked up by number when there is one, otherwise by
                        // name.
                        if (number != null) {
                            image = HotLineMainActivity.getContactImage(context.getFilesDir(), number);
                        } else {
                            image = HotLineMainActivity.getContactImage(context.getFilesDir(), name);
                        }
                        lastcall = dbCursor.getLong(dbCursor.getColumnIndex("lastcall"));
                        switch (i) {
                            case 0:
                                // Keeps the large contact's number in the shared static field.
                                selected_number = number;
                                if (image == null) {
                                    views.setImageViewResource(R.id.image_btn_people_large, R.drawable.contacts_preview_default_no_image);
                                    views.setViewVisibility(R.id.image_btn_people_large_text, View.VISIBLE);
                                    // With no photo, the first letter of the name is shown over a
                                    // default image, so name must be non-empty here.
                                    views.setTextViewText(R.id.image_btn_people_large_text, Character.toString(name.charAt(0)));
                                } else {
                                    views.setImageViewBitmap(R.id.image_btn_people_large, image);
                                    views.setViewVisibility(R.id.image_btn_people_large_text, View.GONE);
                                }

                                // With no event type, both the event icon and its text are hidden;
                                // otherwise the text is "type : date".
                                if (eventtype == null) {
                                    views.setViewVisibility(R.id.layout_contact_event_image, View.GONE);
                                    views.setViewVisibility(R.id.layout_contact_event, View.GONE);
                                } else {
                                    views.setViewVisibility(R.id.layout_contact_event_image, View.VISIBLE);
                                    views.setViewVisibility(R.id.layout_contact_event, View.VISIBLE);
                                    views.setTextViewText(R.id.layout_contact_event, eventtype + " : " + date);
                                }

                                if (mms != null) {
                                    views.setViewVisibility(R.id.layout_contact_mms_image, View.VISIBLE);
                                    views.setViewVisibility(R.id.layout_contact_lastmms, View.VISIBLE);
                                    views.setTextViewText(R.id.layout_contact_lastmms, mms);
                                } else {
                                    views.setViewVisibility(R.id.layout_contact_mms_image, View.GONE);
                                    views.setViewVisibility(R.id.layout_contact_lastmms, View.GONE);
                                }

                                views.setTextViewText(R.id.layout_contact_name, name);
                                // A lastcall of 0 is treated as no recorded call and hides that
                                // row; otherwise timeToString formats it.
                                if (lastcall != 0) {
                                    views.setViewVisibility(R.id.layout_contact_lastcall_image, View.VISIBLE);
                                    views.setViewVisibility(R.id.layout_contact_lastcall_time, View.VISIBLE);
                                    views.setTextViewText(R.id.layout_contact_lastcall_time, timeToString(lastcall));
                                } else {
                                    views.setViewVisibility(R.id.layout_contact_lastcall_image, View.GONE);
                                    views.setViewVisibility(R.id.layout_contact_lastcall_time, View.GONE);
                                }

                                // The call, video, message and Yap buttons only get click actions
                                // from this method when slot 0 holds a contact.
                                views.setOnClickPendingIntent(R.id.layout_call, pendingIntent_call);
                                views.setOnClickPendingIntent(R.id.layout_video_call, pendingIntent_video_call);
                                views.setOnClickPendingIntent(R.id.layout_message, pendingIntent_message);
                                views.setOnClickPendingIntent(R.id.image_btn_YAP, pendingIntent_widget_yap);
                                break;
                            case 1:
                                if (image == null) {
                                    views.setImageViewResource(R.id.image_btn_people_1, R.drawable.contacts_preview_default_no_image);
                                    views.setViewVisibility(R.id.image_btn_people_1_text, View.VISIBLE);
                                    views.setTextViewText(R.id.image_btn_people_1_text, Character.toString(name.charAt(0)));
                                } else {
                                    views.setImageViewBitmap(R.id.image_btn_people_1, image);
                                    views.setViewVisibility(R.id.image_btn_people_1_text, View.GONE);
                                }
                                // Tapping an occupied small avatar broadcasts its position, and
                                // onReceive turns that into a swap with the large slot.
                                views.setOnClickPendingIntent(R.id.image_btn_people_1, pendingIntent_widget_first);
                                break;
                            case 2:
                                if (image == null) {
                                    views.setImageViewResource(R.id.image_btn_people_2, R.drawable.contacts_preview_default_no_image);
                                    views.setViewVisibility(R.id.image_btn_people_2_text, View.VISIBLE);
                                    views.setTextViewText(R.id.image_btn_people_2_text, Character.toString(name.charAt(0)));
                                } else {
                                    views.setImageViewBitmap(R.id.image_btn_people_2, image);
                                    views.setViewVisibility(R.id.image_btn_people_2_text, View.GONE);
                                }
                                views.setOnClickPendingIntent(R.id.image_btn_people_2, pendingIntent_widget_second);
                                break;
                            case 3:
                                if (image == null) {
                                    views.setImageViewResource(R.id.image_btn_people_3, R.drawable.contacts_preview_default_no_image);
                                    views.setViewVisibility(R.id.image_btn_people_3_text, View.VISIBLE);
                                    views.setTextViewText(R.id.image_btn_people_3_text, Character.toString(name.charAt(0)));
                                } else {
                                    views.setImageViewBitmap(R.id.image_btn_people_3, image);
                                    views.setViewVisibility(R.id.image_btn_people_3_text, View.GONE);
                                }
                                views.setOnClickPendingIntent(R.id.image_btn_people_3, pendingIntent_widget_third);
                                break;
                            case 4:
                                if (image == null) {
                                    views.setImageViewResource(R.id.image_btn_people_4, R.drawable.contacts_preview_default_no_image);
                                    views.setViewVisibility(R.id.image_btn_people_4_text, View.VISIBLE);
                                    views.setTextViewText(R.id.image_btn_people_4_text, Character.toString(name.charAt(0)));
                                } else {
                                    views.setImageViewBitmap(R.id.image_btn_people_4, image);
                                    views.setViewVisibility(R.id.image_btn_people_4_text, View.GONE);
                                }
                                views.setOnClickPendingIntent(R.id.image_btn_people_4, pendingIntent_widget_fourth);
                                break;
                        }
                        // The cursor advances only when a row was consumed, so empty slots don't
                        // skip contacts.
                        dbCursor.moveToNext();
                    }
                    else {
                        // Empty slots show the default picture. Slots 1 to 4 open the main
                        // activity, while the empty large slot only resets its image and gets no
                        // click here.
                        Intent intent_add_contact = new Intent(context, HotLineMainActivity.class);
                        PendingIntent pendingIntent_add_contact = PendingIntent.getActivity(context, 0, intent_add_contact, 0);
                        switch (i) {
                            case 0:
                                views.setImageViewResource(R.id.image_btn_people_large, R.drawable.contacts_preview_default);
                                views.setViewVisibility(R.id.image_btn_people_large_text, View.GONE);
                                break;
                            case 1:
                                views.setImageViewResource(R.id.image_btn_people_1, R.drawable.contacts_preview_default);
                                views.setViewVisibility(R.id.image_btn_people_1_text, View.GONE);
                                views.setOnClickPendingIntent(R.id.image_btn_people_1, pendingIntent_add_contact);
                                break;
                            case 2:
                                views.setImageViewResource(R.id.image_btn_people_2, R.drawable.contacts_preview_default);
                                views.setViewVisibility(R.id.image_btn_people_2_text, View.GONE);
                                views.setOnClickPendingIntent(R.id.image_btn_people_2, pendingIntent_add_contact);
                                break;
                            case 3:
                                views.setImageViewResource(R.id.image_btn_people_3, R.drawable.contacts_preview_default);
                                views.setViewVisibility(R.id.image_btn_people_3_text, View.GONE);
                                views.setOnClickPendingIntent(R.id.image_btn_people_3, pendingIntent_add_contact);
                                break;
                            case 4:
                                views.setImageViewResource(R.id.image_btn_people_4, R.drawable.contacts_preview_default);
                                views.setViewVisibility(R.id.image_btn_people_4_text, View.GONE);
                                views.setOnClickPendingIntent(R.id.image_btn_people_4, pendingIntent_add_contact);
                                break;
                        }
                    }
                }
            }
            dbCursor.close();
        }
    }

    /**
     * Trades the large slot's contact with the tapped position. The name at idx 0 is read before
     * Change runs so that row can still be found afterwards; it is then passed to Update, which
     * gets idx set to the tapped position. If no row has idx "0", largeName stays null.
     */
    private void changeWidgetPosition(Context context, Intent intent) {
        String largeName = null;
        DBManager dbManager = DBManager.GetInstance(context);
        if (dbManager != null) {
            Cursor dbCursor = dbManager.getDbCursor();
            String idx;
            // One of "1" to "4" from setContactsWidget; onReceive calls this only when the extra
            // is present.
            String widgetPosition = intent.getExtras().getString("widgetposition");
            ContentValues cv;
            if (dbCursor.moveToFirst()) {
                // find largename
                for (int i = 0; i < dbCursor.getCount(); i++) {
                    idx = dbCursor.getString(dbCursor.getColumnIndex("idx"));
                    if (idx.equals("0")) {
                        largeName = dbCursor.getString(dbCursor.getColumnIndex("name"));
                    }
                    dbCursor.moveToNext();
                }
                //change widget position
                dbManager.Change("0", widgetPosition);
                cv = new ContentValues();
                cv.put("idx", widgetPosition);
                //update large idx
                dbManager.Update(cv, new String[]{largeName});
            }
            dbCursor.close();
        }
    }

    /**
     * Crops bm to a circle of the widget's large size. An opaque oval is drawn on a transparent
     * canvas, and the bitmap is drawn with SRC_IN so it stays only where the oval is. The same
     * rect is used as source, so the top-left bitmapsize square of bm is taken unscaled; with a
     * size of 100 px the output is 100x100.
     */
    public static Bitmap getRoundimage(Context ct, Bitmap bm) {
        int bitmapsize = (int) ct.getResources().getDimension(R.dimen.contacts_widget_large_size);
        Bitmap output = Bitmap.createBitmap(bitmapsize, bitmapsize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapsize, bitmapsize);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so the area outside the oval stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);

        return output;
    }

    /**
     * Formats epoch milliseconds in the default time zone as year-month-day, a bar, then 24-hour
     * hours and minutes.
     */
    public static String timeToString(Long time) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd | HH:mm");
        return simpleFormat.format(new Date(time));
    }

    /**
     * Opens the memo service for the first row's contact, or the main activity to add one when
     * that row has no number; nothing happens if DBManager is unavailable.
     */
    private static void startHotMemo(Context context) {
        String number = null;
        DBManager dbManager = DBManager.GetInstance(context);
        if (dbManager != null) {
            Cursor dbCursor = dbManager.getDbCursor();
            if (dbCursor.moveToFirst()) {
                // Takes the first row in cursor order, which is not filtered by idx.
                number = dbCursor.getString(dbCursor.getColumnIndex("number"));
            }
            dbCursor.close();
            if (number != null) {
                ComponentName componentName = new ComponentName("com.soldeto", "com.soldeto.memo.HotLineMemo");
                // Started by explicit component, and sent the same last-seven-character number
                // form that widgetUpdate uses as the thumbnail key.
                Intent intent_memo = new Intent("com.action.MINI_MODE_SERVICE").setComponent(componentName);
                intent_memo.putExtra("number", number.substring(Math.max(0, number.length() - 7), number.length()));
                intent_memo.putExtra("launchtype", Common.LAUNCH_EDIT);
                context.startService(intent_memo);
            } else {
                // Create an Intent to launch HotLineMainActivity
                Intent intent_add_contact = new Intent(context, HotLineMainActivity.class);
                PendingIntent pendingIntent_add_contact = PendingIntent.getActivity(context, 0, intent_add_contact, 0);

                try {
                    // Sending through a PendingIntent starts the activity from this receiver's
                    // context without needing FLAG_ACTIVITY_NEW_TASK.
                    pendingIntent_add_contact.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Dials the first row's number only when Common.isNetworkAvailable is true; otherwise nothing
     * happens and no toast is shown.
     */
    private void startCall(Context mContext) {
        DBManager dbManager = DBManager.GetInstance(mContext);
        if (dbManager != null && Common.isNetworkAvailable(mContext)) {
            String number = null;
            Cursor dbCursor = dbManager.getDbCursor();
            if (dbCursor.moveToFirst()) {
                number = dbCursor.getString(dbCursor.getColumnIndex("number"));
            }
            dbCursor.close();
            if (number != null) {
                Intent intent_call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                // Needed because the context here is not an activity. ACTION_CALL also requires
                // the CALL_PHONE permission.
                intent_call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent_call);
            } else {
                Toast.makeText(mContext, "no number", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startVideoCall(Context mContext) {
        DBManager dbManager = DBManager.GetInstance(mContext);
        if (dbManager != null && Common.isNetworkAvailable(mContext)) {
            String number = null;
            Cursor dbCursor = dbManager.getDbCursor();
            if (dbCursor.moveToFirst()) {
                number = dbCursor.getString(dbCursor.getColumnIndex("number"));
            }
            dbCursor.close();
            if (number != null) {
                Intent intent_video_call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                // Uses the same ACTION_CALL as startCall and differs only by the "videocall" extra
                // for the receiving app.
                intent_video_call.putExtra("videocall", true);
                intent_video_call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent_video_call);
            } else {
                Toast.makeText(mContext, "no number", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startMessage(Context mContext) {
        DBManager dbManager = DBManager.GetInstance(mContext);
        if (dbManager != null && Common.isNetworkAvailable(mContext)) {
            String number = null;
            Cursor dbCursor = dbManager.getDbCursor();
            // Unlike the other start methods, this one tolerates a null cursor and then falls to
            // the "no number" toast.
            if (dbCursor != null && dbCursor.moveToFirst()) {
                number = dbCursor.getString(dbCursor.getColumnIndex("number"));
            }
            if (dbCursor != null) {
                dbCursor.close();
            }
            if (number != null) {
                // ACTION_VIEW with an sms: URI opens a messaging app addressed to that number.
                Intent intent_message = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
                intent_message.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent_message);
            } else {
                Toast.makeText(mContext, "no number", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a Yap to the large-slot contact (idx 0). It passes that number and this device's own
     * line number to HotLineMainActivity.SendMsg, with the last two arguments null.
     */
    private void startYap(Context mContext) {
        DBManager manager = DBManager.GetInstance(mContext);
        if (manager != null && Common.isNetworkAvailable(mContext)) {
            Cursor cursor = manager.Select("where idx=?", new String[]{"0"});
            // If no row has idx 0, nothing is sent and no toast is shown.
            if (cursor.moveToFirst()) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (number != null) {
                    TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // getLine1Number needs phone-state permission and can return null or an empty
                    // string, which is passed on unchanged.
                    String myNumber = tMgr.getLine1Number();
                    new HotLineMainActivity.SendMsg().execute(number, myNumber, null, null);
                    Toast.makeText(mContext, "Sending Yap!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.string_number_not_stored_tap_add_to_contacts, Toast.LENGTH_SHORT).show();
                }
            }
            cursor.close();
        }
    }
}
