/*
 * Base class for Robolectric tests run with native graphics. Before each test it resets the app's
 * static state by reflection, registers content providers for contacts and SMS, sets the line-1
 * number and makes sure the memo folder exists. After each test it waits for background work and
 * deletes what the test added there. The helpers insert contact, phone, birthday and SMS rows
 * through the content resolver.
 */
package com.soldeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.soldeto.contact.DBManager;
import com.soldeto.memo.update.DownloadFromServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.ContactsStandIn;
import standin.SmsStandIn;

/**
 * The phone's part for every test: the stand-in contacts and SMS providers, the phone's own
 * number and the app's data folder; the app's singletons start fresh and what a test wrote under
 * the data folder is removed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static final String MY_NUMBER = "010-5555-1234";
    protected static final String MY_LAST7 = "5551234";
    protected static final File FILES = new File(DownloadFromServer.saveFolderName);

    protected Application app;
    private File createdTop;
    private String[] filesBefore;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a single test in the same JVM, so the DBManager singleton field and the
        // select-mode flag are reset by reflection.
        setStatic(DBManager.class, "mThis", null);
        setStatic(HotLineMainActivity.class, "isSelectMode", false);
        // The adapter instance is thrown away; only the clearChoice call matters.
        new IconTextListAdapter(app).clearChoice();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsStandIn.class, "sms");
        // Dashes are stripped, so the line number is 01055551234, whose last seven digits are
        // MY_LAST7.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(MY_NUMBER.replace("-", ""));

        // Walks up from the memo folder to the highest directory that does not exist yet;
        // createdTop stays null when the folder is already there. If only its parent exists,
        // createdTop ends as the memo folder itself.
        for (File dir = FILES; !dir.exists(); dir = dir.getParentFile()) {
            createdTop = dir;
        }
        FILES.mkdirs();
        // Taken after mkdirs, so removeWritten can tell names that were there before the test from
        // those it wrote.
        filesBefore = FILES.list();
    }

    @After
    public void removeWritten() throws Exception {
        // Background tasks may still be writing files, so they finish before anything is deleted.
        drainBackground();
        // If the test created the folder tree, all of it is removed from its top; otherwise only
        // top-level names that are new in the folder are removed.
        if (createdTop != null) {
            delete(createdTop);
            return;
        }
        for (String name : FILES.list()) {
            if (!java.util.Arrays.asList(filesBefore).contains(name)) {
                delete(new File(FILES, name));
            }
        }
    }

    /** Waits for the app's AsyncTasks queued so far, then runs what they posted to the main thread. */
    protected static void drainBackground() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task completes,
        // every task queued before it has finished; get throws a TimeoutException after 20
        // seconds.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts a contact into the phone's contacts and returns its URI, as the contact picker does. */
    protected Uri addContact(long id, String name, String number, long lastContacted, Bitmap photo, String birthday) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        contact.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, lastContacted);
        if (photo != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            contact.put("photo", png.toByteArray());
        }
        Uri uri = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);

        // A null number adds no phone row and a null birthday adds no event row, which is how the
        // tests make contacts without them.
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        }

        if (birthday != null) {
            ContentValues event = new ContentValues();
            event.put(Event.CONTACT_ID, id);
            event.put(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            event.put(Event.START_DATE, birthday);
            event.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, event);
        }
        return uri;
    }

    protected void addSms(String address, long date, String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("date", date);
        sms.put("body", body);
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
    }
}
