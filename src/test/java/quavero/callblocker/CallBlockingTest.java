/*
 * Drives the manifest's Call_recever through phone-state broadcasts and checks which calls it
 * hands to Blocking_service. Each test copies the asset database, switches one mode on in the
 * default preferences, and may add a number to a list table. It then calls blocked, which
 * broadcasts a ringing call, runs the main looper and pops the next started service. The last test
 * feeds the handed-on intents into Blocking_service and reads back the log, the notification and
 * the count file.
 */
package quavero.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ah_apps.callblocker.R;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Ringing calls broadcast to the manifest's Call_recever, in each mode, and the blocked ones handed
 * on to Blocking_service. ITelephony.endCall exists up to Android 9, hence sdk 28.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class CallBlockingTest {

    Application app;
    File database;

    @Before
    public void copy_the_asset_database() throws Exception {
        app = RuntimeEnvironment.getApplication();
        database = new File(app.getFilesDir(), "mydata");
        // Files.copy throws if the target already exists, so this relies on every test starting
        // with an empty files directory.
        Files.copy(app.getAssets().open("Call_blocker"), database.toPath());
    }

    private void mode_on(int pref_key) {
        // apply updates the in-memory preferences at once, so the receiver sees the mode on the
        // very next broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(pref_key), true).apply();
    }

    private void list(String table, String column, String number) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put(column, number);
        db.insert(table, null, values);
        db.close();
    }

    /** Broadcasts the phone's state with the number (null: hidden) and returns what is handed on. */
    private Intent call(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // The broadcast is only queued until the main looper runs; without idle the receiver would
        // not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes what it returns, so each call sees only the service its
        // own broadcast started.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Returns false when nothing was started; otherwise the started service must be
     * Blocking_service with the same number, null included for a hidden call.
     */
    private boolean blocked(String number) {
        Intent handed_on = call(TelephonyManager.EXTRA_STATE_RINGING, number);
        if (handed_on == null) {
            return false;
        }
        assertEquals(Blocking_service.class.getName(), handed_on.getComponent().getClassName());
        assertEquals(number, handed_on.getStringExtra("incoming_number"));
        return true;
    }

    @Test
    public void block_all_blocks_every_call() {
        mode_on(R.string.block_all_calls_pref_key);
        assertTrue(blocked("5551234"));
        assertTrue(blocked(null));
    }

    @Test
    public void allow_list_lets_only_its_numbers_ring() {
        mode_on(R.string.block_all_except_pref_key);
        list("exception_numbers_list", "exception_numbers", "555-1234");
        // The list holds 555-1234 and the call rings as 5551234, so the exception matches despite
        // the dash.
        assertFalse(blocked("5551234"));
        assertTrue(blocked("5559999"));
        assertTrue(blocked(null));
    }

    /**
     * The phone's contacts, as far as the lookup asks them: one contact, saved as 555-0100. The
     * lookup matches numbers however they are written; a selection on the number is exact.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A row comes back when the asked number loosely equals 555-0100, such as 5550100 from
            // the URI, and, if a selection is given, its first argument is exactly 555-0100.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.NUMBER});
            if (PhoneNumberUtils.compare(uri.getLastPathSegment(), "555-0100")
                    && (selection == null || selectionArgs[0].equals("555-0100"))) {
                cursor.addRow(new Object[]{"555-0100"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void unknown_calls_mode_lets_only_contacts_ring() {
        // Registered under the contacts authority, so the receiver's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        mode_on(R.string.block_unkown_calls_pref_key);
        assertFalse(blocked("5550100"));
        assertTrue(blocked("5559999"));
        assertTrue(blocked(null));
    }

    @Test
    public void block_list_blocks_only_its_numbers() {
        mode_on(R.string.block_certain_calls_pref_key);
        list("blocked_numbers_list", "blocked_numbers", "555-1234");
        assertTrue(blocked("5551234"));
        assertFalse(blocked("5559999"));
        // Unlike the other modes, a hidden number passes here, having nothing to match in the
        // list.
        assertFalse(blocked(null));
    }

    @Test
    public void nothing_is_blocked_without_a_mode_or_a_ring() {
        assertFalse(blocked("5551234"));
        mode_on(R.string.block_all_calls_pref_key);
        // A call that is not ringing is handed on in no mode, here even with every call blocked.
        assertEquals(null, call(TelephonyManager.EXTRA_STATE_IDLE, "5551234"));
    }

    @Test
    public void blocked_calls_are_logged_and_counted() throws Exception {
        mode_on(R.string.block_all_calls_pref_key);
        for (String number : new String[]{"5551234", "5559999"}) {
            // The intent the receiver handed on is run through the service directly; handleIntent
            // does the service's work synchronously.
            Robolectric.buildIntentService(Blocking_service.class, call(TelephonyManager.EXTRA_STATE_RINGING, number)).create().handleIntent();
        }

        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("select number, time_text from blocked_calls_log order by _id", null);
        for (String number : new String[]{"5551234", "5559999"}) {
            assertTrue(cursor.moveToNext());
            assertEquals(number, cursor.getString(0));
            // time_text reads as a four-digit year, two-digit month and day, four spaces, the time
            // with seconds, two spaces and AM or PM.
            assertTrue(cursor.getString(1).matches("\\d{4}/\\d\\d/\\d\\d    \\d\\d:\\d\\d:\\d\\d  (AM|PM)"));
        }
        assertFalse(cursor.moveToNext());
        db.close();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        // Both blocks land on notification id 1, whose text and the notification_nimber file carry
        // the running count 2.
        assertEquals("2 blocked call(s)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("2", new String(Files.readAllBytes(new File(app.getFilesDir(), "notification_nimber").toPath())));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Show_my_blocked_calls_log.class.getName(), opens.getComponent().getClassName());
        // The notification opens the log with from_not, which makes the log delete that count
        // file.
        assertTrue(opens.getBooleanExtra("from_not", false));
    }
}
