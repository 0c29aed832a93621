/*
 * Runs the push and memo-sync paths end to end against a HotServer on port 8080 whose memo store
 * lives in a temporary folder. Tests register numbers over HTTP, send yaps and invites from the
 * main screen, deliver GCM RECEIVE broadcasts to GcmIntentService, and upload and download saved
 * memos. startServer gives each test a fresh server, and stopServer drains background work before
 * stopping it. deliver returns the service only after it has stopped itself, so later checks on
 * notifications, sounds and preferences see its final state. Screen and memo helpers come from
 * MainScreenTest and MemoWindowTest.
 */
package com.soldeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.soldeto.gcm.GcmIntentService;
import com.soldeto.memo.HotLineMemo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HotServer;

public class PushAndServerTest extends AppTestBase {
    /**
     * Gives each test its own folder for the server's memoDb, deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HotServer server;

    @Before
    public void startServer() throws Exception {
        server = new HotServer(8080, temp.newFolder("memoDb")).start();
    }

    @After
    public void stopServer() throws Exception {
        // Background tasks are drained first so none of them reaches the server after it has
        // stopped.
        drainBackground();
        server.stop();
    }

    /** What another phone does: registers its number with the server. */
    private static void registerPhone(String regId, String last7) throws Exception {
        // Reading the whole response makes sure the server has handled the registration before the
        // call returns.
        try (InputStream in = new URL("http://hotline.example:8080/HotServer/regist?regId=" + regId + "&regNum=" + last7).openStream()) {
            in.readAllBytes();
        }
    }

    /** GCM's part: hands a push to the app as the RECEIVE broadcast, then runs the service it starts. */
    private GcmIntentService deliver(Map<String, String> data) throws Exception {
        // The category and package limit the broadcast to this app's receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.soldeto").setPackage("com.soldeto");
        Bundle extras = new Bundle();
        // Every push field arrives as a string extra, as GCM delivers them.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        app.sendBroadcast(push.putExtras(extras));
        ShadowLooper.idleMainLooper();
        // Robolectric records the service start instead of running it, so the test builds
        // GcmIntentService itself from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        MemoWindowTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service.get();
    }

    /**
     * Reads the private mSound_pool field by reflection; it is null when the service never created
     * a pool.
     */
    private static SoundPool pool(GcmIntentService service) throws Exception {
        Field pool = GcmIntentService.class.getDeclaredField("mSound_pool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(service);
    }

    /**
     * False when there is no pool, so a push that plays nothing can be checked without a null
     * check.
     */
    private static boolean played(GcmIntentService service) throws Exception {
        return pool(service) != null && shadowOf(pool(service)).wasResourcePlayed(R.raw.yap);
    }

    /**
     * Returns null when nothing has been posted; otherwise returns the body text of the
     * notification with NOTIFICATION_ID.
     */
    private String latestNotificationText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (shadowOf(manager).getAllNotifications().isEmpty()) {
            return null;
        }
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startRegistersWithGcmAndTheServer() throws Exception {
        // Starting the main screen registers with GCM, stores the id under PROPERTY_REG_ID, and
        // sends it to the server under this phone's last seven digits.
        MainScreenTest.startMain();
        drainBackground();
        String regId = app.getSharedPreferences("HotLineMainActivity", 0).getString(HotLineMainActivity.PROPERTY_REG_ID, null);
        assertTrue(regId != null && !regId.isEmpty());
        assertEquals(regId, server.registrationOf(MY_LAST7));
    }

    @Test
    public void yapButtonReachesTheFriendOrInvitesThem() throws Exception {
        // Only the number ending 2345678 is registered, so Alice is a known friend and Carol is
        // not.
        registerPhone("friend-phone", "2345678");
        HotLineMainActivity main = MainScreenTest.startMain();
        drainBackground();
        MainScreenTest.pick(main, 0, addContact(7, "Alice", "010-1234-5678", 0, null, null));
        MainScreenTest.pick(main, 1, addContact(8, "Carol", "010-1765-4321", 0, null, null));

        MainScreenTest.row(main, 0).mBtnYAP.performClick();
        drainBackground();
        // The newest push is the last one in the list.
        HotServer.Push yap = server.pushes().get(server.pushes().size() - 1);
        assertEquals("friend-phone", yap.registrationId);
        assertEquals(Map.of("fromNum", MY_LAST7, "invite", "false"), yap.data);

        // A yap to an unregistered contact is sent to this phone's own registration as an invite,
        // with Carol's last seven digits as fromNum.
        MainScreenTest.row(main, 1).mBtnYAP.performClick();
        drainBackground();
        HotServer.Push invite = server.pushes().get(server.pushes().size() - 1);
        assertEquals(server.registrationOf(MY_LAST7), invite.registrationId);
        assertEquals(Map.of("fromNum", "7654321", "invite", "true"), invite.data);
    }

    @Test
    public void yapPushPlaysTheSoundAndNamesTheContactElseTheNumber() throws Exception {
        // Alice's number ends in 2345678, so a push from 2345678 is named after her, while an
        // unknown sender is shown as its seven digits.
        addContact(7, "Alice", "010-1234-5678", 0, null, null);
        GcmIntentService service = deliver(Map.of("fromNum", "2345678", "invite", "false"));
        assertFalse(played(service)); // a sound played before it has loaded stays silent
        // Reporting the sound as loaded is what makes the pending yap play.
        shadowOf(pool(service)).notifyResourceLoaded(R.raw.yap, true);
        assertTrue(played(service));
        assertEquals("Yap From Alice", latestNotificationText());

        deliver(Map.of("fromNum", "7654321", "invite", "false"));
        assertEquals("Yap From 7654321", latestNotificationText());
    }

    @Test
    public void pushFromThisPhoneOrWithoutDataPostsNothing() throws Exception {
        // A push from this phone's own number, a push with no data, and any push once the phone
        // has no line number all end with no sound, no wake lock held and no notification.
        GcmIntentService own = deliver(Map.of("fromNum", MY_LAST7, "invite", "false"));
        assertFalse(played(own));
        deliver(Map.of());
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("");
        deliver(Map.of("fromNum", "7654321", "invite", "false"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(latestNotificationText());
    }

    @Test
    public void invitePushOpensTheInvitationShare() throws Exception {
        // An invite push opens a text share inviting the sender to join, and it posts no
        // notification.
        deliver(Map.of("fromNum", "7654321", "invite", "true"));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Join HotLine"));
        assertNull(latestNotificationText());
    }

    /** Opens the floating memo for a number, draws one stroke and presses save. */
    private void drawAndSaveMemo(String number) {
        Intent open = new Intent("com.action.MINI_MODE_SERVICE").setClassName(app, HotLineMemo.class.getName())
                .putExtra("number", number).putExtra("launchtype", 0);
        HotLineMemo memo = Robolectric.buildService(HotLineMemo.class, open).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.view.View board = ((RelativeLayout) memo.findViewById(R.id.canvas_container)).getChildAt(0);
        // Down and up at the same height draw a line from x=20 to x=120 without a move in between.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 50, 0));
        memo.findViewById(R.id.save_btn).performClick();
    }

    @Test
    public void savedMemoIsUploadedAndTheFriendsPhoneDownloadsIt() throws Exception {
        registerPhone("friend-phone", "2345678");
        drawAndSaveMemo("01012345678");

        MemoWindowTest.waitFor(() -> !server.pushes().isEmpty());
        HotServer.Push sync = server.pushes().get(0);
        assertEquals("friend-phone", sync.registrationId);
        assertEquals(MY_LAST7, sync.data.get("fromNum"));
        assertEquals("true", sync.data.get("memoSync"));
        assertEquals("9", sync.data.get("Theme"));
        File saved = new File(app.getSharedPreferences("envHotLine", 0).getString("2345678", null));
        byte[] served;
        try (InputStream in = new URL(GcmIntentService.SERVER_DB_URL + sync.data.get("memo")).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(saved.toPath()), served);

        // the friend's phone, here played by this one, receives the push from 7654321
        SharedPreferences prefs = app.getSharedPreferences("envHotLine", 0);
        // Counted beforehand so the final wait only passes on a new widget update.
        long updates = widgetUpdates();
        // Receiving a memoSync push from 7654321 downloads the file into that number's folder and
        // stores its path and theme, 3.
        deliver(Map.of("fromNum", "7654321", "memoSync", "true", "memo", sync.data.get("memo"), "Theme", "3"));
        MemoWindowTest.waitFor(() -> prefs.contains("7654321"));
        File downloaded = new File(prefs.getString("7654321", null));
        assertEquals(new File(FILES, "7654321"), downloaded.getParentFile());
        assertArrayEquals(served, Files.readAllBytes(downloaded.toPath()));
        assertEquals(3, prefs.getInt("7654321_Theme", -1));
        MemoWindowTest.waitFor(() -> widgetUpdates() > updates);
    }

    /**
     * Counts every widget-update broadcast recorded so far in the test.
     */
    private long widgetUpdates() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.soldeto.APPWIDGET_UPDATE".equals(i.getAction())).count();
    }

    @Test
    public void aPhoneWithoutItsOwnNumberNeitherUploadsNorYapsAndNothingCrashes() throws Exception {
        // Collects exceptions from any thread, including background ones, so a crash fails the
        // test instead of going unseen; the old handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            registerPhone("friend-phone", "2345678");
            HotLineMainActivity main = MainScreenTest.startMain();
            drainBackground();
            MainScreenTest.pick(main, 0, addContact(7, "Alice", "010-1234-5678", 0, null, null));
            // From here the phone has no line number, so neither the yap nor the memo upload has a
            // sender to push from.
            shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("");

            MainScreenTest.row(main, 0).mBtnYAP.performClick();
            drainBackground();
            drawAndSaveMemo("01012345678");
            MemoWindowTest.waitFor(() -> app.getSharedPreferences("envHotLine", 0).contains("2345678"));
            // Gives any upload time to reach the server before the empty-pushes check.
            Thread.sleep(300);

            assertTrue(server.pushes().isEmpty());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void memoSyncPushClimbingOutOfMemoDbIsRefused() throws Exception {
        // The file sits in the temp root, one level above memoDb, so "../secret.jpeg" names it
        // from inside memoDb.
        Files.write(new File(temp.getRoot(), "secret.jpeg").toPath(), new byte[] { 1, 2, 3 });
        // A memo key with ".." must not be downloaded: the sender's path is not stored and no
        // folder is created for it.
        deliver(Map.of("fromNum", "7654321", "memoSync", "true", "memo", "../secret.jpeg", "Theme", "3"));
        Thread.sleep(300);
        assertFalse(app.getSharedPreferences("envHotLine", 0).contains("7654321"));
        assertFalse(new File(FILES, "7654321").exists());
    }
}
