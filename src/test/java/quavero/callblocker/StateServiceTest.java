/*
 * Tests CallBlockerStateService under Robolectric by writing the app's default SharedPreferences,
 * then running the service or its receivers and checking the outcome. The service is driven with
 * buildService, create and startCommand, and judged by its last foreground notification's text and
 * by whether it stopped itself. Receivers are driven by broadcasting an intent or destroying a
 * service, then idling the main looper. After that, the application shadow's queue of
 * started-service intents shows what was started again, and with which extras.
 */
package quavero.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ah_apps.callblocker.R;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

/** The state notification's service, and the two receivers that start it again. */
@RunWith(RobolectricTestRunner.class)
public class StateServiceTest {

    Application app;
    SharedPreferences preferences;

    /**
     * Robolectric gives each test a fresh application and preferences, so values set in one test
     * never carry into the next.
     */
    @Before
    public void preferences() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The key is the text that the string resource holds. apply() updates the in-memory map at
     * once, so the service sees the value without waiting for disk.
     */
    private void set(int pref_key, boolean value) {
        preferences.edit().putBoolean(app.getString(pref_key), value).apply();
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1. Passing null gives the
     * service no BOOT extra.
     */
    private ServiceController<CallBlockerStateService> start(Intent intent) {
        return Robolectric.buildService(CallBlockerStateService.class, intent).create().startCommand(0, 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Broadcast delivery is queued on the paused main looper, so idling it is what runs the
     * receivers. A null result means no receiver called startService.
     */
    private Intent broadcast_and_next_started_service(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void the_note_names_the_active_mode_and_stops_with_none() {
        set(R.string.block_certain_calls_pref_key, true);
        // The shadow records every startForeground notification and every stopSelf call made by
        // this instance.
        ShadowService service = shadowOf(start(null).get());
        assertEquals(app.getString(R.string.black_list_numbers_are_blocked), text(service.getLastForegroundNotification()));
        assertFalse(service.isStoppedBySelf());

        // Call_recever's order: block all comes first
        set(R.string.block_all_calls_pref_key, true);
        service = shadowOf(start(null).get());
        assertEquals(app.getString(R.string.all_incoming_calls_is_blocked), text(service.getLastForegroundNotification()));

        set(R.string.block_all_calls_pref_key, false);
        set(R.string.block_certain_calls_pref_key, false);
        // With every mode off, the service stops itself during the start command.
        assertTrue(shadowOf(start(null).get()).isStoppedBySelf());
    }

    @Test
    public void with_the_note_off_boot_shows_active_for_three_seconds() {
        set(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY, false);
        set(R.string.block_all_calls_pref_key, true);
        ShadowService service = shadowOf(start(new Intent().putExtra("BOOT", true)).get());
        assertEquals(app.getString(R.string.active), text(service.getLastForegroundNotification()));
        assertFalse(service.isStoppedBySelf());
        // Moving the paused looper's clock forward three seconds runs the delayed stop. The
        // assertion before it shows the note stays until then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.isStoppedBySelf());

        // Same preferences, but no BOOT extra: the service shows nothing and stops at once.
        service = shadowOf(start(new Intent()).get());
        assertNull(service.getLastForegroundNotification());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void boot_starts_the_service_only_while_a_mode_is_on() {
        // Fresh preferences have every mode off, so the boot broadcast starts nothing.
        assertNull(broadcast_and_next_started_service(Intent.ACTION_BOOT_COMPLETED));
        set(R.string.block_unkown_calls_pref_key, true);
        Intent started = broadcast_and_next_started_service(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(CallBlockerStateService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("BOOT", false));
    }

    @Test
    public void a_stopped_service_is_started_again_only_while_a_mode_is_on() {
        // destroy() runs onDestroy. Any restart it triggers is only delivered once the looper
        // idles.
        start(null).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        set(R.string.block_all_except_pref_key, true);
        start(null).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallBlockerStateService.class.getName(), started.getComponent().getClassName());
        // A restart after a stop is not marked as a boot start.
        assertFalse(started.hasExtra("BOOT"));

        // with the note off, nothing hears of the stop
        set(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY, false);
        start(null).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so the earlier restart is already
        // consumed. Null here means this stop started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
