/*
 * Runs MainSettingsActivity under Robolectric and checks what it does with the default
 * preferences, the started services, the options menu and its dialogs. Each test opens the screen
 * with setupActivity, which takes it through onResume and builds the options menu. The test then
 * acts on switches or menu items and reads back the preferences, the services and activities the
 * shadow application recorded, and the latest dialog or toast. Preferences carry over between
 * opens within one test, which the launch-count and rating tests rely on.
 */
package quavero.callblocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ah_apps.callblocker.R;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/** The main screen, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    /**
     * Store address expected from both the rate and the share items.
     */
    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=ah_apps.callblocker";

    Application app;
    SharedPreferences preferences;

    @Before
    public void preferences() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The shadow's menu is the one the activity filled; idle runs anything the selection posted to
     * the main looper before the test checks it.
     */
    private void select(MainSettingsActivity activity, int item_id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(item_id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String next_started_service() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService consumes the intent, and null means no service was started since
        // the last read.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void opening_restores_the_switches_copies_the_database_and_counts_the_launch_once() throws Exception {
        // Set before the launch, so the test shows the screen restoring a saved mode into its
        // switch and text.
        preferences.edit().putBoolean(app.getString(R.string.block_unkown_calls_pref_key), true).apply();
        ActivityController<MainSettingsActivity> controller = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        MainSettingsActivity activity = controller.get();

        assertEquals(app.getString(R.string.select_one_from_list), activity.getSupportActionBar().getSubtitle());
        assertTrue(activity.block_unknown_calls_switch2.isChecked());
        assertEquals("Block unknown calls\nNumbers that are not in your contacts, and hidden numbers, will be blocked",
                activity.block_unknown_calls_switch2.getText().toString());
        assertFalse(activity.block_all_switch1.isChecked());
        assertEquals("Block all incoming calls\nNot working", activity.block_all_switch1.getText().toString());
        // Opening the screen starts the state service while the state notification item is on.
        assertEquals(CallBlockerStateService.class.getName(), next_started_service());

        File database = new File(app.getFilesDir(), "mydata");
        // The database file the other screens open is a byte-for-byte copy of the Call_blocker
        // asset.
        assertArrayEquals(app.getAssets().open("Call_blocker").readAllBytes(), Files.readAllBytes(database.toPath()));

        // After setup and a recreation the count is 1, so the recreation is not counted as another
        // launch.
        controller.recreate();
        assertEquals(1, preferences.getInt("APP_LAUNCHES_NUMBER_INT_PREF_KEY", 0));

        // a copy that is already there is kept
        Files.write(database.toPath(), new byte[]{1});
        Robolectric.setupActivity(MainSettingsActivity.class);
        // The one-byte file is kept rather than overwritten, while the new open raises the count
        // from 1 to 2.
        assertEquals(1, database.length());
        assertEquals(2, preferences.getInt("APP_LAUNCHES_NUMBER_INT_PREF_KEY", 0));
    }

    @Test
    public void the_modes_exclude_each_other_and_are_saved() {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        // Drops the start made by opening, so the next check sees only the one the switch causes.
        shadowOf(app).clearStartedServices();

        activity.block_all_switch1.setChecked(true);
        assertTrue(preferences.getBoolean(app.getString(R.string.block_all_calls_pref_key), false));
        assertEquals("Block all incoming calls\nAll incoming calls will be blocked", activity.block_all_switch1.getText().toString());
        // Turning a mode on starts the state service again.
        assertEquals(CallBlockerStateService.class.getName(), next_started_service());

        SwitchCompat[] switches = {activity.block_all_switch1, activity.block_unknown_calls_switch2,
                activity.allow_white_list_only_switch3, activity.block_black_list_only_switch4};
        int[] keys = {R.string.block_all_calls_pref_key, R.string.block_unkown_calls_pref_key,
                R.string.block_all_except_pref_key, R.string.block_certain_calls_pref_key};
        // Switches at indexes 1, 2 and 3 are turned on in turn, and each time only that switch and
        // its preference stay true. For example, on = 2 turns allow_white_list_only_switch3 on and
        // leaves indexes 0, 1 and 3 and their keys false.
        for (int on = 1; on < 4; on++) {
            switches[on].setChecked(true);
            for (int i = 0; i < 4; i++) {
                assertEquals(i == on, switches[i].isChecked());
                assertEquals(i == on, preferences.getBoolean(app.getString(keys[i]), false));
            }
        }
        // Switched off by the others, the first switch's text goes back to Not working.
        assertEquals("Block all incoming calls\nNot working", activity.block_all_switch1.getText().toString());
    }

    @Test
    public void help_shows_its_dialog() {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        select(activity, R.id.help_item1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.help_massage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void the_note_item_stops_and_starts_the_state_service() {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        // Clears the start from opening so the last assertion sees only the start caused by the
        // second selection.
        shadowOf(app).clearStartedServices();
        String key = app.getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_show_note_check).isChecked());

        select(activity, R.id.action_show_note_check);
        assertFalse(preferences.getBoolean(key, true));
        assertFalse(menu.findItem(R.id.action_show_note_check).isChecked());
        assertEquals(CallBlockerStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // with the note off, a mode change starts no service
        activity.block_all_switch1.setChecked(true);
        assertNull(next_started_service());

        // Selecting the item again flips the preference and check mark back and starts the service
        // once more.
        select(activity, R.id.action_show_note_check);
        assertTrue(preferences.getBoolean(key, false));
        assertTrue(menu.findItem(R.id.action_show_note_check).isChecked());
        assertEquals(CallBlockerStateService.class.getName(), next_started_service());
    }

    @Test
    public void rate_clears_the_prompt_and_offers_the_store_link() {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        select(activity, R.id.action_rate);
        // Choosing rate saves false under CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY, the same key
        // the back prompt's checkbox sets.
        assertFalse(preferences.getBoolean("CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY", true));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent, whose data is the store address.
        assertEquals(STORE_LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // nothing on the phone handles it
        shadowOf(app).checkActivities(true);
        select(activity, R.id.action_rate);
        assertEquals(app.getString(R.string.no_suitable_app_for_completing_this_action), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void share_offers_the_name_and_store_link() throws Exception {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share)) instanceof ShareActionProvider);
        // the provider hands its intent to the support library's hidden model of the share targets
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is a name, one space, then the store address.
        assertEquals("Call Blocker " + STORE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void about_shows_the_version_and_links_the_privacy_policy() {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        select(activity, R.id.action_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.0", ((TextView) dialog.findViewById(R.id.version_text_view)).getText().toString());
        dialog.findViewById(R.id.privacy_text_view).performClick();
        assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void back_prompts_for_a_rating_from_the_twelfth_launch() {
        // Starting from 10, this open makes the count 11, below the threshold, so back only
        // finishes; the next open makes it 12 and brings the prompt.
        preferences.edit().putInt("APP_LAUNCHES_NUMBER_INT_PREF_KEY", 10).apply();
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        activity = Robolectric.setupActivity(MainSettingsActivity.class);
        activity.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        CheckBox do_not_show = (CheckBox) prompt.findViewById(R.id.do_not_show_rate_check_box);
        // The checkbox writes the preference as soon as it changes, both ways: checked saves
        // false, unchecked saves true.
        do_not_show.setChecked(true);
        assertFalse(preferences.getBoolean("CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY", true));
        do_not_show.setChecked(false);
        assertTrue(preferences.getBoolean("CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY", false));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button resets the launch count to 0 and still finishes the screen.
        assertEquals(0, preferences.getInt("APP_LAUNCHES_NUMBER_INT_PREF_KEY", -1));
        assertTrue(activity.isFinishing());

        // Set to 11 so this open reaches 12 again after the reset above.
        preferences.edit().putInt("APP_LAUNCHES_NUMBER_INT_PREF_KEY", 11).apply();
        activity = Robolectric.setupActivity(MainSettingsActivity.class);
        activity.onBackPressed();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button saves false under the rating key, starts a chooser and finishes the
        // screen.
        assertFalse(preferences.getBoolean("CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY", true));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
