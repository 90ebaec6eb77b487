/*
 * Opens the main screen under Robolectric and prints what it shows as plain text: the action bar
 * title and subtitle, each mode switch's state and text, and every options-menu item.
 */
package quavero.callblocker;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in its host, Robolectric, and prints what the main screen shows. Not a test of the
 * suite: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainSettingsActivity activity = Robolectric.setupActivity(MainSettingsActivity.class);
        ActionBar actionBar = activity.getSupportActionBar();
        System.out.println(actionBar.getTitle() + " - " + actionBar.getSubtitle());
        for (SwitchCompat s : new SwitchCompat[]{activity.block_all_switch1, activity.block_unknown_calls_switch2,
                activity.allow_white_list_only_switch3, activity.block_black_list_only_switch4}) {
            // Each switch prints as [on ] or [off] so the columns line up, with its two-line text
            // joined by a slash.
            System.out.println("[" + (s.isChecked() ? "on " : "off") + "] " + s.getText().toString().replace("\n", " / "));
        }
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Only checkable items, such as the state-notification item, get [x] or [ ] after
            // their title.
            System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isCheckable() ? " [" + (menu.getItem(i).isChecked() ? "x" : " ") + "]" : ""));
        }
    }
}
