/*
 * Runs the main screen of a five-slot favourite-contacts list and registers the device for push
 * messages. onCreate binds the DBManager singleton and fills the list from its cursor. It then
 * either shows a privacy consent screen first or goes straight to the Play Services check and GCM
 * registration. Tapping an empty slot opens the system contact picker, and setContacts stores the
 * picked contact as a DB row whose idx is the slot number, after which the list is rebuilt and
 * home-screen widgets are told to update. A long click enters a shared select mode that the delete
 * menu item and the back key end. The registration id is cached in SharedPreferences together with
 * the versionCode it was obtained under, and is sent to the backend along with the last seven
 * digits of the device number.
 */
package com.soldeto;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soldeto.contact.DBManager;
import com.soldeto.contact.HotLineContact;
import com.soldeto.contact.widget.HotLineWidget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own click and long-click listener for the list, and implements HotLineContact
 * through setContacts and saveContactImage.
 */
public class HotLineMainActivity extends Activity implements HotLineContact, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "HotLineMainActivity";
    public final static String EXTRA_MESSAGE = "message";
    /**
     * Used as the SharedPreferences key for the boolean that records accepted privacy consent, not
     * only as an intent extra.
     */
    public final static String EXTRA_PRIVACY = "privacy";
    /**
     * GCM sender ID (project number from the API Console).
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Created in checkGoogleService, or lazily inside RegisterInBackground if it is still null
     * there.
     */
    GoogleCloudMessaging gcm;
    AtomicInteger sgId = new AtomicInteger();

    /**
     * Shared between the UI thread and both background tasks; it is loaded from preferences or
     * filled by gcm.register.
     */
    String regid;
    /**
     * Preferences key under which the registration id string is stored; the string is only a key
     * name.
     */
    public static final String PROPERTY_REG_ID = "operating-bird-91611";
    /**
     * Request code for the Play Services error dialog; onActivityResult has no case for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Preferences key holding the versionCode that the stored registration id belongs to; the
     * string is only a key name.
     */
    private static final String PROPERTY_APP_VERSION = "1.0";

    /**
     * Static so the background tasks and static helpers can reach a Context; it is set in
     * onCreate.
     */
    private static Context mContext;
    private  static TelephonyManager tMgr = null;

    /**
     * Replaced on every initListView call, read again by onItemClick and setContacts, and closed
     * in onDestroy.
     */
    Cursor dbCursor;
    ListView listView1;
    /**
     * Slot tapped just before the contact picker opened; setContacts turns it into the new row's
     * idx.
     */
    private int selectPosition;

    private static final int REQUEST_PRIVACY = 101;
    private static final int REQUEST_CONTACTS = 102;

    //셀렉트 모드 상태
    private static boolean isSelectMode = false;

    IconTextListAdapter adapter;
    /**
     * Row view tapped before picking a contact; setContacts draws the new photo into its icon.
     */
    View curSelectedView;

    /**
     * Null until onCreateOptionsMenu runs; select-mode code dereferences it to swap menu items.
     */
    Menu mMenu;

    SharedPreferences prefs;
    boolean mRegistFinish = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_line_main);

        mContext = this;
        // Binds the DBManager singleton to this context before initListView calls the no-argument
        // GetInstance, whose null result would leave the list unbuilt.
        DBManager.GetInstance(this);

        initListView();

        // 테마 적용
        Common.updateTheme(mContext);
        
        // A resource boolean picks the start path: when true, the privacy consent gate runs before
        // the Play Services check; otherwise the check runs directly with no consent screen.
        if(getResources().getBoolean(R.bool.release_for_naver))
        {
            continueActivity();

        }
        else
        {
            checkGoogleService();
        }

    }
    private void checkGoogleService()
    {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            // An empty id from getRegistrationId means nothing is stored yet or the app version
            // changed, so a fresh registration is started.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(mContext);

            if (regid.isEmpty()) {
                new RegisterInBackground().execute(null, null, null);
            }

            // The id is sent on every launch that passes the check, using whatever regid holds
            // when the task runs.
            new SendRegistrationIdToBackend().execute(null, null, null);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void continueActivity()
    {
        // The consent flag defaults to false, so the first launch opens the privacy screen and the
        // flow resumes in onActivityResult under REQUEST_PRIVACY.
        prefs = getGCMPreferences(mContext);
        if(!prefs.getBoolean(EXTRA_PRIVACY, false))
        {
            Intent intent = new Intent(getApplicationContext(), HotLineMainLaunchPrivacy.class);
            startActivityForResult(intent, REQUEST_PRIVACY);
        }
        else
        {
            checkGoogleService();
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        // Delete is hidden until a long click enters select mode; startSelectMode and
        // deleteContacts toggle it afterwards.
        mMenu.findItem(R.id.menu_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    private void inviteFriendSMS(){
        Intent intentSms = new Intent(Intent.ACTION_VIEW);
        intentSms.putExtra("sms_body",
                "[HotLine] \nJoin HotLine : Google Play Store \n https://play.google.com/store/apps/details?id=com.soldeto");
        intentSms.setType("vnd.android-dir/mms-sms");
        startActivity(intentSms);
    }

    private void inviteFriendShareVia() {
        final String MIME_TYPE_TXT_ONLY = "text/plain";
        // Sends the invite as plain text wrapped in a chooser, so the user picks any app that
        // accepts ACTION_SEND.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(MIME_TYPE_TXT_ONLY);
        intent.putExtra(Intent.EXTRA_TEXT, "[HotLine] \nJoin HotLine : Google Play Store \n https://play.google.com/store/apps/details?id=com.soldeto");
        startActivity(Intent.createChooser(intent, "Share with"));
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int curId = item.getItemId();
        // Every handled item still falls through to the superclass call below.
        switch (curId) {
            case R.id.menu_invite:
                inviteFriendShareVia();
                break;
            case R.id.menu_setting:
                Intent intent = new Intent(getApplicationContext(), HotLineMainSetting.class);
                startActivity(intent);
                break;
            case R.id.menu_delete:
                deleteContacts();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Always builds exactly five rows, one per slot, and matches slot numbers against the idx
     * column of the DB cursor.
     */
    void initListView() {
        DBManager dBmanager = DBManager.GetInstance();
        if (dBmanager != null) {
            dbCursor = dBmanager.getDbCursor();
            listView1 = (ListView) findViewById(R.id.listView1);
            adapter = new IconTextListAdapter(this);

            Resources res = getResources();

            if (dbCursor.moveToFirst() == true) {
                boolean bEOF = false;
                if (dbCursor.getCount() == 0)
                    bEOF = true;
                // Walks slots 0 to 4 while advancing the cursor only when its current row's idx
                // equals the slot. With rows idx 0 and 2: slot 0 uses row 0; slot 1 sees "2", not
                // "1", and gets a placeholder; slot 2 uses row 2 and sets bEOF; slots 3 and 4
                // become placeholders.
                for (int i = 0; i < 5; i++) {
                    // idx is compared as a string, so the slot number is turned into text with ""
                    // + i.
                    if (bEOF || !dbCursor.getString(dbCursor.getColumnIndex("idx")).equals("" + i)) {
                        adapter.addItem(new IconTextItem(res.getDrawable(R.drawable.contacts_preview_default), "",
                                getString(R.string.string_add_contact), "Number : ", "MMS : "));
                    } else {
                        String mContactName = dbCursor.getString(dbCursor.getColumnIndex("name"));
                        String mContactNumber = dbCursor.getString(dbCursor.getColumnIndex("number"));
                        Long last_contacted_time = dbCursor.getLong(dbCursor.getColumnIndex("lastcall"));
                        String last_contacted_time_string = "";

                        // A lastcall of 0 means the contact was never called, so the time text is
                        // left blank.
                        if (last_contacted_time == 0) {
                            last_contacted_time_string = "";
                        } else {
                            last_contacted_time_string = HotLineWidget.timeToString(last_contacted_time);
                        }
                        Bitmap photo = null;
                        // Photo files are keyed by number, or by name when the number is null, the
                        // same keys that setContacts uses with saveContactImage.
                        if (mContactNumber != null)
                            photo = getContactImage(mContext.getFilesDir(), mContactNumber);
                        else
                            photo = getContactImage(mContext.getFilesDir(), mContactName);
                        String alphabetSign = "";
                        // With no saved photo, the first character of the name is shown as a
                        // letter over the no-image drawable.
                        if (photo == null) {
                            alphabetSign = Character.toString(mContactName.charAt(0));
                            photo = BitmapFactory.decodeResource(res, R.drawable.contacts_preview_default_no_image);
                        }

                        // Shows the body of the newest SMS exchanged with this number, or an empty
                        // string when there is none.
                        String mms_m_display = readSMSMessage(mContext, mContactNumber);
                        if (mms_m_display != null)
                            adapter.addItem(new IconTextItem(new BitmapDrawable(res, photo), alphabetSign, mContactName,
                                    last_contacted_time_string, mms_m_display));
                        else
                            adapter.addItem(new IconTextItem(new BitmapDrawable(res, photo), alphabetSign, mContactName,
                                    last_contacted_time_string, ""));

                        // bEOF is set before moving on so that the remaining slots become
                        // placeholders instead of reading past the last row.
                        if (dbCursor.isLast()) {
                            bEOF = true;
                        }
                        dbCursor.moveToNext();
                    }
                }
            } else {
                // An empty table gives five placeholder rows, one per slot.
                adapter.addItem(new IconTextItem(res.getDrawable(R.drawable.contacts_preview_default), "",
                        getString(R.string.string_add_contact), "Number : ", "MMS : "));
                adapter.addItem(new IconTextItem(res.getDrawable(R.drawable.contacts_preview_default), "",
                        getString(R.string.string_add_contact), "Number : ", "MMS : "));
                adapter.addItem(new IconTextItem(res.getDrawable(R.drawable.contacts_preview_default), "",
                        getString(R.string.string_add_contact), "Number : ", "MMS : "));
                adapter.addItem(new IconTextItem(res.getDrawable(R.drawable.contacts_preview_default), "",
                        getString(R.string.string_add_contact), "Number : ", "MMS : "));
                adapter.addItem(new IconTextItem(res.getDrawable(R.drawable.contacts_preview_default), "",
                        getString(R.string.string_add_contact), "Number : ", "MMS : "));
            }
            // Each call creates a fresh adapter, so checkbox state from the old adapter is
            // dropped.
            listView1.setAdapter(adapter);
            listView1.setOnItemClickListener(this);
            listView1.setOnItemLongClickListener(this);
        }

    }

    public void setSelectMode(boolean mode) {
        isSelectMode = mode;
    }

    public static boolean getSelectMode() {
        return isSelectMode;
    }

    /**
     * Requires mMenu; it hides invite and settings, shows delete, switches to multiple choice and
     * checks the long-pressed row.
     */
    private void startSelectMode(int position) {
        mMenu.findItem(R.id.menu_invite).setVisible(false);
        mMenu.findItem(R.id.menu_setting).setVisible(false);
        mMenu.findItem(R.id.menu_delete).setVisible(true);

        //롱클릭시 CheckBox 활성화 하도록~
        listView1.clearChoices();
        listView1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter.setCheckbox(position, true);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult" + resultCode);
        switch (requestCode) {
            case REQUEST_PRIVACY:
                // Accepted consent is persisted so continueActivity skips the screen next launch;
                // declining closes the activity.
                if(resultCode == Activity.RESULT_OK)
                {
                    prefs = getGCMPreferences(mContext);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(EXTRA_PRIVACY, true);
                    edit.commit();
                    checkGoogleService();
                }
                else{
                    this.finish();
                }
                break;
            case REQUEST_CONTACTS:
                // A cancelled picker returns null data and nothing changes.
                if (data != null) {
                    // The insert must finish before initListView reads the cursor again, or the
                    // new contact would not appear.
                    setContacts(data);
                    initListView();                  //db에 변화 생겼으니까 리스트 갱신해야함
                    //위젯 갱신
                    data.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    AppWidgetManager mgr = AppWidgetManager.getInstance(this);
                    data.setClass(this, HotLineWidget.class);
                    data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(new ComponentName(this, HotLineWidget.class)));
                    sendBroadcast(data);
                }
                break;
        }
    }

    /**
     * Reads the picked contact, takes its first phone number with dashes removed, rejects a number
     * already stored, saves the photo and the first contact event, then inserts one row under the
     * tapped slot.
     */
    @Override
    public void setContacts(Intent data) {
        Cursor phoneCursor = null;
        String mContactName = null;
        String mContactNumber = null;
        String last_contacted_time = null;
        String mContactId = null;
        String mContactHasPhoneNumber = null;

        DBManager dBmanager = DBManager.GetInstance();
        if (dBmanager != null) {
            Cursor mCursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.LAST_TIME_CONTACTED},
                    null, null, null);

            if (mCursor.moveToFirst() == true) {
                // Phone rows are filtered by the picked contact's _ID, and only the first one is
                // used.
                phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mCursor.getInt(mCursor.getColumnIndex(ContactsContract.Contacts._ID)),
                        null, null);
                mContactName = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                last_contacted_time = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
                mContactId = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts._ID));
                mContactHasPhoneNumber = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                //전화번호가 없으면 전화번호 데이터가 없다... 처리 해야되야함!!
                if (phoneCursor.moveToFirst() == true) {
                    mContactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Dashes are stripped so "12-34" is stored as "1234"; the duplicate check,
                    // photo file name and later lookups all rely on this form.
                    mContactNumber = mContactNumber.replace("-", "");

                    DBManager dbmanager = DBManager.GetInstance(mContext);
                    if (dbmanager == null)
                        return;

                    Cursor mCursor2 = dbmanager.getDbCursor();
                    // Compares the stripped number with each stored number; on a match it shows a
                    // toast, closes all three cursors and returns without inserting.
                    if (mCursor2.moveToFirst() == true) {
                        for (; !mCursor2.isAfterLast(); mCursor2.moveToNext()) {
                            if (mContactNumber.equals(mCursor2.getString(mCursor2.getColumnIndex("number")))) {
                                Toast.makeText(mContext, "Already contact exist!", Toast.LENGTH_SHORT).show();
                                mCursor2.close();
                                phoneCursor.close();
                                mCursor.close();
                                return;
                            }
                        }
                    }
                    mCursor2.close();
                }

                // The stream is null when the contact has no photo, which selects the haspicture
                // "0" branch below.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(mContactId));
                InputStream io = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
                HashMap<String, String> map = new HashMap<String, String>();
                // When the table is empty, the contact goes to slot 0 whatever was tapped. Tapping
                // slot 3 with no rows stores idx "0", so it appears in the first row.
                if (dbCursor.getCount() == 0 && selectPosition != 0)
                    map.put("idx", "0");
                else
                    map.put("idx", selectPosition + "");
                map.put("name", mContactName);

                // Without a number no number column is written, and the photo is keyed by the name
                // instead.
                if (mContactNumber != null)
                    map.put("number", mContactNumber.replace("-", ""));
                if (last_contacted_time != null)
                    map.put("lastcall", last_contacted_time);
                map.put("hasnumber", mContactHasPhoneNumber);

                if (io != null) {
                    Bitmap photo = BitmapFactory.decodeStream(io);
                    try {
                        io.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ImageView ib = (ImageView) curSelectedView.findViewById(R.id.iconItem);

                    // The photo is scaled to a square of the widget's large dimension, then
                    // rounded, before it is shown in the tapped row and saved to a file.
                    int size = (int) getResources().getDimension(R.dimen.contacts_widget_large_size);
                    Bitmap photoBitmap = Bitmap.createScaledBitmap(photo, size, size, true);

                    ib.setImageBitmap(HotLineWidget.getRoundimage(this, photoBitmap));
                    if (mContactNumber != null)
                        saveContactImage(HotLineWidget.getRoundimage(this, photoBitmap), mContactNumber);
                    else
                        saveContactImage(HotLineWidget.getRoundimage(this, photoBitmap), mContactName);
                    map.put("haspicture", "1");
                } else {
                    map.put("haspicture", "0");
                }

                // Selects event data rows of this contact; the mimetype and contact id are bound
                // as arguments, and only the first matching row is read.
                final String EVENT_FILTER = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = ? ";
                Cursor eventCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Event.START_DATE,
                                ContactsContract.CommonDataKinds.Event.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.TYPE,
                                ContactsContract.CommonDataKinds.Event.LABEL}, EVENT_FILTER,
                        new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, mContactId}, null);

                String event_type = null;
                if (eventCursor.moveToFirst())
                {

                    String contact_date = eventCursor.getString(eventCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    event_type = eventCursor.getString(eventCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
                    int eventType = eventCursor.getInt(eventCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

                    //eventType ref android.provider.ContactsContract.CommonDataKinds.Event

                    if (eventType == Event.TYPE_BIRTHDAY)
                    {
                        map.put("date", contact_date);
                        map.put("eventtype", "Birthday");
                    }
                    else if (eventType == Event.TYPE_ANNIVERSARY)
                    {
                        map.put("date", contact_date);
                        map.put("eventtype", "Anniversary");
                    }
                    else if (eventType == Event.TYPE_OTHER)
                    {
                        map.put("date", contact_date);
                        map.put("eventtype", "Other");
                    }
                    else
                    {
                        map.put("date", contact_date);
                        map.put("eventtype", event_type);	//사용자 지정 라벨
                    }
                    eventCursor.moveToNext();
                }
                // The row is inserted only after every optional field has been added to the map.
                dBmanager.Insert(map);
                eventCursor.close();
                phoneCursor.close();
                mCursor.close();
            }
        }
    }

    @Override
    public void saveContactImage(Bitmap source, String number) {
        // Files live in files/contactimage/ named by number without dashes plus ".jpeg"; the data
        // is PNG-encoded, and getContactImage decodes it by content from that same path.
        String dir = getFilesDir() + "/contactimage/";
        String filename = number.replace("-", "")+".jpeg";
        File folder = new File(dir);
        try {
            // The folder is created on first save; write failures are only logged.
            if (!folder.isDirectory())
                folder.mkdirs();
            FileOutputStream stream = new FileOutputStream(dir + filename);
            source.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getMessage());
        }
    }

    /**
     * Builds the same path as saveContactImage without stripping dashes, so callers pass the
     * already stripped number or the name. A missing file yields null, which initListView turns
     * into the letter fallback.
     */
    public static Bitmap getContactImage(File filesDir, String number) {
        String dir = filesDir + "/contactimage/";
        String filename = number+".jpeg";
        Bitmap contactImage = null;
        try {
            contactImage = BitmapFactory.decodeFile(dir + filename);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
        return contactImage;
    }

    /*
     * CheckBox 확인하여 해당 하는것만 삭제 하기
     */
    private void deleteContacts()
    {
        // Goes through every DB row, asks the adapter whether the slot equal to its idx is
        // checked, and deletes checked rows by idx. This works because initListView places each
        // row at the list position equal to its idx.
        DBManager dBmanager = DBManager.GetInstance();
        Cursor selectedCursor = dBmanager.getDbCursor();

        if (selectedCursor.moveToFirst() == true) {
            for (int i = 0; i < selectedCursor.getCount(); ++i) {
                boolean selected = adapter.getCheckBoxStatus(selectedCursor.getInt(dbCursor.getColumnIndex("idx")));
                if (selected) {
                    dBmanager.Delete("idx=?", new String[] { selectedCursor.getString(dbCursor.getColumnIndex("idx")) });
                }
                selectedCursor.moveToNext();
            }
        }

        // Leaves select mode and rebuilds the list from the changed table before the menu is
        // restored.
        clearChoices();
        initListView();

        mMenu.findItem(R.id.menu_invite).setVisible(true);
        mMenu.findItem(R.id.menu_setting).setVisible(true);
        mMenu.findItem(R.id.menu_delete).setVisible(false);

        // 지운 후에 widget을 update 하는 broadcst를 보낸다
        Intent updateIntent = new Intent(getApplicationContext(), HotLineWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(new ComponentName(this, HotLineWidget.class)));
        sendBroadcast(updateIntent);
    }

    /**
     * Keeps the ListView's checked state and the adapter's checkbox state in step.
     */
    private void setCheck(int position, boolean bTag) {
        listView1.setItemChecked(position, bTag);
        adapter.setCheckbox(position, bTag);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The theme is applied again on return, for example from the settings screen, and Play
        // Services is checked again, which may show a dialog or finish the activity.
        super.onResume();
        // 테마 적용
        Common.updateTheme(mContext);

        // 구글 플레이 서비스 사용 가능 여부를 확인한다.
        checkPlayServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbCursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {        //short 클릭

        // In select mode a tap only flips the row's checkbox.
        if (getSelectMode()) {                //체크박스만 작동
            boolean checked = adapter.getCheckBoxStatus(position);

            if (checked) {
                setCheck(position, false);
            } else {
                setCheck(position, true);
            }
        } else {
            // Looks for the DB row whose idx equals the tapped position; a filled slot opens the
            // memo list for it.
            if (dbCursor.moveToFirst() == true) {
                for (int i = 0; i < dbCursor.getCount(); ++i) {
                    if (dbCursor.getInt(dbCursor.getColumnIndex("idx")) == position) {
                        Intent intent = new Intent(getApplicationContext(), HotLineMainMemoList.class);
                        String mContactNumber = null;

                        mContactNumber = dbCursor.getString(dbCursor.getColumnIndex("number"));
                        // Passes only the last seven digits: an 11-digit number gives substring(4,
                        // 11). Math.max keeps shorter numbers whole.
                        if (mContactNumber != null)
                            intent.putExtra("number", mContactNumber.substring(Math.max(0, mContactNumber.length() - 7), mContactNumber.length()));

                        startActivity(intent);
                        return;
                    }
                    dbCursor.moveToNext();
                }
            }

            // No row matched, so the slot is empty: the view and position are kept for
            // setContacts, and the contact picker opens.
            curSelectedView = view;
            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            selectPosition = position;
            startActivityForResult(contactIntent, REQUEST_CONTACTS);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {        //long 클릭
        setSelectMode(true);
        startSelectMode(position);

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onBackPressed() {
        // In select mode the back key only leaves that mode and restores the menu; otherwise it
        // closes the activity as usual.
        if(getSelectMode())//롱클릭 해제
        {
            clearChoices();

            mMenu.findItem(R.id.menu_invite).setVisible(true);
            mMenu.findItem(R.id.menu_setting).setVisible(true);
            mMenu.findItem(R.id.menu_delete).setVisible(false);
        }
        else
        {
            super.onBackPressed();    //종료
        }
    }

    /*
     * 체크 다 해제시키기
     */
    private void clearChoices() {
        // Clears checks in both the ListView and the adapter and resets the static mode flag.
        listView1.clearChoices();
        adapter.clearChoice();
        adapter.notifyDataSetChanged();

        //롱클릭 모드 리스너로 바꾸기
        listView1.setOnItemLongClickListener(this);
        listView1.setOnItemClickListener(this);
        setSelectMode(false);

        //리프레쉬
        listView1.onRestoreInstanceState(listView1.onSaveInstanceState());
    }

    /**
     * Returns the body of the newest SMS whose address exactly equals the argument, or null when
     * there is none or the provider rejects the query. Numbers stored in another format do not
     * match.
     */
    public static String readSMSMessage(Context context, String address) {

        String lastMsg = null;
        Uri allMessage = Uri.parse("content://sms");                                                                // all // message/inbox // message/sent // message/draft // message/undelivered // message/failed // message/queued
        ContentResolver cr = context.getContentResolver();
        String sortOrder = "date DESC";                                                                // date DESC 정렬 순서(내림) date ASC 정렬 순서(오름)
        Cursor c= null;
        try
        {
            c = cr.query(allMessage, new String[] { "_id", "thread_id", "address", "person", "date", "body" }, "address = ?", new String[] { address }, sortOrder);        // 주소가 Address인 메시지만
        }
        catch (IllegalArgumentException e)
        {
            Log.d(TAG, "readSMSMessage IllegalArgumentException : "+e);
            return lastMsg;
        }
        if (c != null && c.moveToFirst()) {
            // Index 5 is "body" in the projection above, and the date DESC order makes the first
            // row the newest.
            lastMsg = c.getString(5);
        }
        if (c != null)
            c.close();

        return lastMsg;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // A recoverable error shows the fix-up dialog but still returns true. Only an
        // unrecoverable one finishes the activity and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
                return false;
            }
        }
        return true;
    }
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // One private preferences file named after the class holds the consent flag, the
        // registration id and its versionCode.
        return getSharedPreferences(HotLineMainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Returns the installed versionCode; the lookup of the app's own package is rethrown
        // unchecked if it fails.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private class RegisterInBackground extends AsyncTask<String, String, String> {
        /**
         * Runs the blocking gcm.register call off the UI thread. On success it saves the id with
         * the current versionCode; on IOException it only logs and does not retry.
         */
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(mContext);
                }
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                Log.i(TAG, "registerInBackground : Device registered");

                // Persist the regID - no need to register again.
                storeRegistrationId(mContext, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                // If there is an error, don't just keep trying to register.
                // Require the user to click a button again, or perform
                // exponential back-off.
                Log.i(TAG, msg);
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    private class SendRegistrationIdToBackend extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... params) {
            // Sends a GET with the registration id and the last seven digits of the device line
            // number. It gives up when the number is unknown or shorter than seven digits.
            Log.d(TAG, "sendRegistrationId");

            try
            {
                String registURL = "http://hotline.example:8080/HotServer/regist?";
                String param1_name = "regId=";
                String param2_name = "regNum=";
                String andString = "&";
                String param1_value = regid;
                tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                String param2_value = tMgr.getLine1Number();
                if (param2_value == null)
                    return null;
                // A number of length 10 gives endIndex 3, so substring keeps its last seven
                // digits.
                int endIndex = param2_value.length()-7;
                if (endIndex < 0)
                    return null;
                param2_value = param2_value.substring(endIndex);

                param1_name += param1_value;
                param2_name += param2_value;
                URL url_obj = new URL(registURL+param1_name+andString+param2_name);

                HttpURLConnection con = (HttpURLConnection) url_obj.openConnection();

                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.setDoOutput(true);

                // Opening the input stream sends the request; it is closed at once because only
                // the status code is logged.
                con.getInputStream().close();

                int result = con.getResponseCode();
                Log.i(TAG, "result : " + String.valueOf(result));
                con.disconnect();
            }
            catch(ProtocolException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // commit writes synchronously, which is acceptable here because the caller runs on the
        // background thread.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    /**
     * Sends a message request to the server; params are the target and sender numbers.
     */
    public static class SendMsg extends AsyncTask<String, String, String>
    {

        @Override
        protected String doInBackground(String... params) {
            try
            {
                String registURL = "http://hotline.example:8080/HotServer/sendMsg?";
                String param1_name = "toNum=";
                String param2_name = "fromNum=";
                String andString = "&";
                String param1_value,param2_value;

                // An empty argument list or empty target returns at once without contacting the
                // server.
                if(params.length <= 0 || params[0].isEmpty())
                {
                    return null;
                }
                param1_value = params[0];
                param2_value = params[1];
                int endIndex =  param1_value.length()-7;
                if (endIndex < 0 || param1_value == null || param2_value == null)
                    return null;
                // A 10-character target gives endIndex 3, keeping its last seven characters; the
                // sender is cut the same way below.
                param1_value = param1_value.substring(endIndex);
                endIndex =  param2_value.length()-7;
                if (endIndex < 0)
                    return null;
                param2_value = param2_value.substring(endIndex);
                param1_name += param1_value;
                param2_name += param2_value;
                URL url_obj = new URL(registURL+param1_name+andString+param2_name);

                HttpURLConnection con = (HttpURLConnection) url_obj.openConnection();

                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.setDoOutput(true);

                // getResponseCode sends the request and waits for the status, which is only
                // logged.
                int result = con.getResponseCode();
                Log.i(TAG, "result : " + String.valueOf(result));
                con.disconnect();
            }
            catch(ProtocolException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }
}
