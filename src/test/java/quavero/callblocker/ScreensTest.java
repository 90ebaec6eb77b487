/*
 * Opens the screens reached from the main screen's menu and from the blocked-call notification,
 * the way the app starts them, and checks what they list and store. The main screen is set up
 * before every test, which also places the mydata database the other screens open. open selects a
 * menu item, checks the started intent's target and builds that screen from the same intent.
 * Blocking_service is run directly, with only an incoming_number extra, to fill the log.
 */
package quavero.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import ah_apps.callblocker.R;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The screens that the main screen's menu and the blocked-call notification open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    Application app;
    MainSettingsActivity main;

    @Before
    public void open_the_app() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.setupActivity(MainSettingsActivity.class);
    }

    /** Selects the menu item and opens the screen that it starts. */
    private <T extends Activity> T open(int item_id, Class<T> screen) {
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onOptionsItemSelected(menu.findItem(item_id));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, as a real start would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String row(ListView list, int position) {
        // populateItems lays out the list's children, without which getChildAt finds none;
        // position is a child index, equal to the adapter position while the list starts at the
        // top.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void the_log_lists_blocked_calls_newest_first_and_the_notification_restarts_its_count() {
        for (String number : new String[]{"5551234", "5559999"}) {
            Robolectric.buildIntentService(Blocking_service.class, new Intent().putExtra("incoming_number", number)).create().handleIntent();
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        // The notification's own intent, carrying from_not, opens the log.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();

        Show_my_blocked_calls_log log = Robolectric.buildActivity(Show_my_blocked_calls_log.class, intent).setup().get();
        ListView list = (ListView) log.findViewById(R.id.blocked_calls_list);
        assertEquals(2, list.getCount());
        assertEquals("5559999", row(list, 0));
        assertEquals("5551234", row(list, 1));
        // Opening from the notification removed the count file, so the notification's count starts
        // again.
        assertFalse(new File(app.getFilesDir(), "notification_nimber").exists());

        Robolectric.buildIntentService(Blocking_service.class, new Intent().putExtra("incoming_number", "5550000")).create().handleIntent();
        notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        // The third block after the reset reads 1, not 3.
        assertEquals("1 blocked call(s)", notification.extras.getString(Notification.EXTRA_TEXT));

        // The log itself keeps all three rows; only the notification's count restarted.
        assertEquals(3, ((ListView) open(R.id.show_blocked_calls_logitem1, Show_my_blocked_calls_log.class).findViewById(R.id.blocked_calls_list)).getCount());
    }

    /** Adds two numbers and an empty entry, removes the first, and reads what the table holds. */
    private void add_and_remove(Show_blocked_numbers_activity screen, String table, String column) {
        EditText number = (EditText) screen.findViewById(R.id.number_edit_text);
        // The add button skips the empty entry between the two numbers, so two rows follow, with
        // the first added number first.
        for (String typed : new String[]{"555-1234", "", "5559999"}) {
            number.setText(typed);
            screen.findViewById(R.id.add_button).performClick();
        }
        ListView list = (ListView) screen.findViewById(R.id.numbers_list);
        assertEquals(2, list.getCount());
        assertEquals("555-1234", row(list, 0));

        // Tapping row 0 asks for confirmation; its positive button deletes that row by _id.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click work the dialog posted to the main looper, so the row is gone before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());

        // Reading the table directly proves the screen wrote to the given table and column, which
        // for the exception screen are the ones its constructor set.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(screen.getFilesDir(), "mydata").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.query(table, new String[]{column}, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("5559999", cursor.getString(0));
        db.close();
    }

    @Test
    public void the_block_list_adds_and_removes_numbers() {
        add_and_remove(open(R.id.show_blocked_numbers, Show_blocked_numbers_activity.class), "blocked_numbers_list", "blocked_numbers");
    }

    @Test
    public void the_exception_list_adds_and_removes_numbers() {
        add_and_remove(open(R.id.show_exception_numbers, Show_exception_numbers_activity.class), "exception_numbers_list", "exception_numbers");
    }

    @Test
    public void the_privacy_screen_shows_the_policy() {
        PrivacyActivity privacy = open(R.id.action_privacy_policy, PrivacyActivity.class);
        // The layout's root under the content view is a container whose first child holds the
        // policy text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.privacy_policy_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
