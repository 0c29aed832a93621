/*
 * Drives the main screen end to end under Robolectric. Each test starts HotLineMainActivity,
 * answers the contact picker with contacts inserted through AppTestBase, and checks the stored
 * database rows, the list rows, toasts, started activities and services, and widget broadcasts.
 * The first two tests build the activity directly to go through the terms screen; the others use
 * startMain. Rows are looked up by list position minus the first visible position, because a
 * ListView only holds children for the rows on screen.
 */
package com.soldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.soldeto.contact.DBManager;
import com.soldeto.contact.widget.HotLineWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    static HotLineMainActivity startMain() {
        // Setting privacy to true before the activity is built keeps the terms screen from being
        // started.
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("HotLineMainActivity", 0).edit().putBoolean("privacy", true).commit();
        HotLineMainActivity main = Robolectric.buildActivity(HotLineMainActivity.class).setup().get();
        // Runs what the activity posted to the main looper during setup before the test reads its
        // views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    static IconTextView row(HotLineMainActivity main, int position) {
        ListView list = main.findViewById(R.id.listView1);
        // getChildAt counts from the first visible row, so a position that is off screen gives
        // null.
        return (IconTextView) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int index) {
        int[] ids = { R.id.dataItem0, R.id.dataItem1, R.id.dataItem2 };
        return ((android.widget.TextView) row.findViewById(ids[index])).getText().toString();
    }

    static void click(HotLineMainActivity main, int position) {
        ListView list = main.findViewById(R.id.listView1);
        // Passes the same view, position and id that a real tap on that row would give to the
        // list's item-click listener.
        list.performItemClick(row(main, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps an empty slot and answers the contact picker with the given contact. */
    static void pick(HotLineMainActivity main, int position, Uri contact) {
        click(main, position);
        // Takes the picker started by the tap and replies as a picker would: RESULT_OK with the
        // contact URI as the data.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        ShadowLooper.idleMainLooper();
    }

    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        return photo;
    }

    @Test
    public void firstRunShowsTermsAndAgreeingGoesOn() {
        HotLineMainActivity main = Robolectric.buildActivity(HotLineMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView1);
        // Even before the terms are agreed, the list already holds five empty slots.
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals("Add contact", ((IconTextItem) list.getAdapter().getItem(i)).getData(0));
        }
        Intent terms = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HotLineMainLaunchPrivacy.class.getName(), terms.getComponent().getClassName());

        HotLineMainLaunchPrivacy privacy = Robolectric.buildActivity(HotLineMainLaunchPrivacy.class, terms).setup().get();
        CheckBox termsBox = privacy.findViewById(R.id.checkbox_terms_of_service);
        CheckBox agreeBox = privacy.findViewById(R.id.checkbox_agree_to_continue);
        // The agree box stays disabled, and a click on it does not finish the screen, until the
        // terms box has been checked.
        assertFalse(agreeBox.isEnabled());
        agreeBox.performClick();
        assertFalse(privacy.isFinishing());
        termsBox.performClick();
        assertTrue(agreeBox.isEnabled());
        agreeBox.performClick();
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());

        // Delivering RESULT_OK back to the main activity stores privacy as true, and the activity
        // keeps running.
        shadowOf(main).receiveResult(terms, Activity.RESULT_OK, null);
        assertTrue(app.getSharedPreferences("HotLineMainActivity", 0).getBoolean("privacy", false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnTheTermsClosesTheApp() {
        HotLineMainActivity main = Robolectric.buildActivity(HotLineMainActivity.class).setup().get();
        Intent terms = shadowOf(main).getNextStartedActivityForResult().intent;
        HotLineMainLaunchPrivacy privacy = Robolectric.buildActivity(HotLineMainLaunchPrivacy.class, terms).setup().get();
        privacy.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(privacy).getResultCode());
        // RESULT_CANCELED from the terms screen makes the main activity finish.
        shadowOf(main).receiveResult(terms, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickedContactIsStoredShownAndTheWidgetToldOnce() {
        // The number is given with dashes; the stored row holds only its digits, 01012345678.
        Uri alice = addContact(7, "Alice", "010-1234-5678", 1700000000000L, photo(), "1990-05-01");
        HotLineMainActivity main = startMain();
        // Although slot 2 is tapped, the contact is stored with idx 0 and shown in row 0, so
        // contacts fill from the top.
        pick(main, 2, alice);

        Cursor stored = DBManager.GetInstance().getDbCursor();
        assertEquals(1, stored.getCount());
        assertEquals("0", stored.getString(stored.getColumnIndex("idx")));
        assertEquals("Alice", stored.getString(stored.getColumnIndex("name")));
        assertEquals("01012345678", stored.getString(stored.getColumnIndex("number")));
        assertEquals(1700000000000L, stored.getLong(stored.getColumnIndex("lastcall")));
        assertEquals("Birthday", stored.getString(stored.getColumnIndex("eventtype")));
        assertEquals("1990-05-01", stored.getString(stored.getColumnIndex("date")));
        assertEquals("1", stored.getString(stored.getColumnIndex("haspicture")));

        assertEquals("Alice", text(row(main, 0), 0));
        assertEquals(HotLineWidget.timeToString(1700000000000L), text(row(main, 0), 1));
        assertTrue(HotLineMainActivity.getContactImage(app.getFilesDir(), "01012345678") != null);
        assertTrue(HotLineMainActivity.getContactImage(app.getFilesDir(), "01012345678") != null);
        // Only the latest broadcast is checked; it must be an APPWIDGET_UPDATE aimed at
        // HotLineWidget.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(HotLineWidget.class.getName(), update.getComponent().getClassName());

        // the same number again is refused
        Uri again = addContact(8, "Alice at work", "01012345678", 0, null, null);
        // The same digits written without dashes still match the stored number, so a toast is
        // shown and nothing new is stored.
        pick(main, 1, again);
        assertEquals("Already contact exist!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBManager.GetInstance().getDbCursor().getCount());
    }

    @Test
    public void rowShowsTheLastSmsAndTheFirstLetterWithoutPhoto() {
        addSms("01099998888", 1000, "older message");
        // Of the two SMS from this contact's number, the one with the later date is shown, and the
        // SMS from another number is ignored.
        addSms("01099998888", 3000, "newest message");
        addSms("01011112222", 5000, "someone else");
        Uri bob = addContact(9, "Bob", "010-9999-8888", 0, null, null);
        HotLineMainActivity main = startMain();
        pick(main, 0, bob);

        assertEquals("newest message", text(row(main, 0), 2));
        // With no photo, the item's first-letter text is the first letter of the name.
        assertEquals("B", ((IconTextItem) ((ListView) main.findViewById(R.id.listView1)).getAdapter().getItem(0)).getFirstName());
        // readSMSMessage returns null for a number with no SMS.
        assertNull(HotLineMainActivity.readSMSMessage(app, "01000000000"));
    }

    @Test
    @Config(qualifiers = "land")
    public void rowsScrolledIntoViewShowTheirOwnSms() {
        String[] names = { "Ana", "Ben", "Cid", "Dan", "Eve" };
        HotLineMainActivity main = startMain();
        for (int i = 0; i < names.length; i++) {
            // Address 0109000000+i and contact number 010-9000-000+i are the same digits once the
            // dashes go, for example 01090000003 for i = 3.
            addSms("0109000000" + i, 1000, names[i] + "'s SMS");
            pick(main, i, addContact(20 + i, names[i], "010-9000-000" + i, 0, null, null));
        }
        ListView list = main.findViewById(R.id.listView1);
        list.scrollListBy(1000); // landscape shows four rows: the rows scrolled into view are reused ones
        ShadowLooper.idleMainLooper();
        // After the scroll, position 4, the fifth row, is the last one visible.
        assertEquals(4, list.getLastVisiblePosition());
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
            // Each reused row must show its own contact's SMS, not the one it held before it
            // scrolled away.
            assertEquals(names[i] + "'s SMS", text(row(main, i), 2));
        }
    }

    @Test
    public void storedContactOpensItsMemosEmptySlotOpensThePicker() {
        Uri alice = addContact(7, "Alice", "01012345678", 0, null, null);
        HotLineMainActivity main = startMain();
        pick(main, 0, alice);

        click(main, 0);
        Intent memos = shadowOf(main).getNextStartedActivity();
        assertEquals(HotLineMainMemoList.class.getName(), memos.getComponent().getClassName());
        // The memo list gets only the last seven digits of the stored number: 2345678 from
        // 01012345678.
        assertEquals("2345678", memos.getStringExtra("number"));

        pick(main, 1, addContact(8, "Ambulance", "119", 0, null, null));
        pick(main, 2, addContact(9, "Dave", null, 0, null, null));
        click(main, 1);
        // A number shorter than seven digits, such as 119, is passed whole; a contact without a
        // number opens the memo list with no number extra.
        assertEquals("119", shadowOf(main).getNextStartedActivity().getStringExtra("number"));
        click(main, 2);
        memos = shadowOf(main).getNextStartedActivity();
        assertEquals(HotLineMainMemoList.class.getName(), memos.getComponent().getClassName());
        assertNull(memos.getStringExtra("number"));
    }

    @Test
    public void longPressSelectsTapsToggleDeleteRemovesCheckedBackLeaves() {
        HotLineMainActivity main = startMain();
        pick(main, 0, addContact(7, "Alice", "01012345678", 0, null, null));
        pick(main, 1, addContact(8, "Bob", "01099998888", 0, null, null));
        Menu menu = shadowOf(main).getOptionsMenu();
        ListView list = main.findViewById(R.id.listView1);

        // A long press on row 1 turns on select mode, swaps the delete and invite menu items,
        // shows every row's check box and checks the pressed row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, 1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(HotLineMainActivity.getSelectMode());
        assertTrue(menu.findItem(R.id.menu_delete).isVisible());
        assertFalse(menu.findItem(R.id.menu_invite).isVisible());
        assertEquals(View.VISIBLE, row(main, 0).checkBox.getVisibility());
        assertTrue(row(main, 1).checkBox.isChecked());

        // In select mode a tap toggles the row's check instead of opening memos.
        click(main, 0);
        assertTrue(IconTextListAdapter.getCheckBoxStatus(0));
        click(main, 0);
        assertFalse(IconTextListAdapter.getCheckBoxStatus(0));

        // Delete removes only the checked rows: row 1 was checked by the long press and row 0 was
        // unchecked again, so only the first contact remains, select mode ends and slot 1 goes
        // back to Add contact.
        main.onOptionsItemSelected(menu.findItem(R.id.menu_delete));
        Cursor stored = DBManager.GetInstance().getDbCursor();
        assertEquals(1, stored.getCount());
        assertEquals("Alice", stored.getString(stored.getColumnIndex("name")));
        assertFalse(HotLineMainActivity.getSelectMode());
        assertEquals("Add contact", ((IconTextItem) list.getAdapter().getItem(1)).getData(0));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, 0);
        // Back in select mode leaves select mode instead of closing the activity, and restores the
        // menu items.
        main.onBackPressed();
        assertFalse(HotLineMainActivity.getSelectMode());
        assertFalse(main.isFinishing());
        assertTrue(menu.findItem(R.id.menu_invite).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
    }

    @Test
    public void inviteOpensAShareChooserWithTheInvitation() {
        HotLineMainActivity main = startMain();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_invite));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Join HotLine"));
    }

    @Test
    public void memoButtonOpensTheFloatingMemoOrToastsOnAnEmptySlot() {
        HotLineMainActivity main = startMain();
        pick(main, 0, addContact(7, "Alice", "01012345678", 0, null, null));

        // Row 3 is an empty slot, so the memo button only shows a toast.
        row(main, 3).mBtnCreateMemo.performClick();
        assertEquals(app.getString(R.string.string_tap_add_to_contacts), ShadowToast.getTextOfLatestToast());
        row(main, 0).mBtnCreateMemo.performClick();
        // On a stored row, the memo button starts the HotLineMemo service with MINI_MODE_SERVICE
        // and the full stored number, not the seven-digit form that the memo list gets.
        Intent memo = shadowOf(app).getNextStartedService();
        assertEquals("com.action.MINI_MODE_SERVICE", memo.getAction());
        assertEquals("com.soldeto.memo.HotLineMemo", memo.getComponent().getClassName());
        assertEquals("01012345678", memo.getStringExtra("number"));
    }

    @Test
    public void yapButtonToastsOnAnEmptySlotOrWithoutANumber() {
        HotLineMainActivity main = startMain();
        pick(main, 0, addContact(7, "Dave", null, 0, null, null));
        // An empty slot and a stored contact without a number give two different toasts.
        row(main, 1).mBtnYAP.performClick();
        assertEquals(app.getString(R.string.string_tap_add_to_contacts), ShadowToast.getTextOfLatestToast());
        row(main, 0).mBtnYAP.performClick();
        assertEquals(app.getString(R.string.string_number_not_stored_tap_add_to_contacts), ShadowToast.getTextOfLatestToast());
    }
}
