/*
 * Keeps a foreground notification that names the active blocking mode. onStartCommand takes the
 * first true preference in a fixed order (all calls, all except the white list, unknown calls,
 * black list), shows its text under notification id 7 and returns START_STICKY; when no mode is on
 * it stops itself. If the user hides the state notification, it stops at once, except on a BOOT
 * start, where it goes foreground and stops about three seconds later through a delayed runnable.
 * onDestroy broadcasts to StateServiceStoppedReceiver only while the state notification setting is
 * on.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class CallBlockerStateService extends Service {

    SharedPreferences myPreferences;
    /**
     * Created in onCreate on the thread that runs the service callbacks; it posts and cancels the
     * delayed stop.
     */
    Handler handler;
    /**
     * Shared by onStartCommand, which both cancels and posts it, so a newer start can undo a
     * pending stop.
     */
    Runnable stop_self_after_delay_runnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.handler = new Handler();

        this.stop_self_after_delay_runnable = new Runnable() {
            @Override
            public void run() {
                // The preference is read again when the runnable fires, so if the notification is
                // turned back on within the delay, the service keeps running.
                if( !myPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),true)  )
                {
                    try {
                        stopSelf();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int start_result;
        try{
            // Cancels any stop still pending from an earlier BOOT start, so it cannot end the
            // service after this start has chosen to stay in the foreground.
            handler.removeCallbacks(stop_self_after_delay_runnable);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        //if the app's state is set to be shown
        if( this.myPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),true)  )
        {
            // Order decides the text: if both block-all and black-list are on, only the block-all
            // message is shown.
            if(this.myPreferences.getBoolean(this.getResources().getString(R.string.block_all_calls_pref_key), false))
            {
                // Every mode uses id 7, so calling startForeground again just replaces the shown
                // text.
                startForeground(7,build_notification(R.string.all_incoming_calls_is_blocked));
                start_result = START_STICKY;
            }
            else if(this.myPreferences.getBoolean(this.getResources().getString(R.string.block_all_except_pref_key), false))
            {
                startForeground(7,build_notification(R.string.only_white_list_numbers_are_allowed));
                start_result = START_STICKY;
            }
            else if(this.myPreferences.getBoolean(this.getResources().getString(R.string.block_unkown_calls_pref_key), false))
            {
                startForeground(7,build_notification(R.string.all_unknown_calls_are_blocked));
                start_result = START_STICKY;
            }
            else if(this.myPreferences.getBoolean(getResources().getString(R.string.block_certain_calls_pref_key), false) )
            {
                startForeground(7,build_notification(R.string.black_list_numbers_are_blocked));
                start_result = START_STICKY;
            }
            else
            {
                stopSelf();
                // START_NOT_STICKY keeps the system from restarting a service that has nothing to
                // show.
                start_result = START_NOT_STICKY;
            }
        }
        else{
            // The intent is null when the system restarts a sticky service, and that case is
            // handled like a start without the extra.
            if (intent!=null && intent.getBooleanExtra("BOOT",false))
            {
                startForeground(7,build_notification(R.string.active));
                // 3000 ms is the time the short "active" notification stays up before the runnable
                // checks and stops the service.
                this.handler.postDelayed(stop_self_after_delay_runnable,3000);
                start_result=START_NOT_STICKY;
            }
            else {
                stopSelf();
                start_result = START_NOT_STICKY;
            }
        }

        return start_result;
    }

    /**
     * Builds the ongoing, minimum-priority notification used by every foreground state; the given
     * resource id supplies only the body text.
     */
    private Notification build_notification(int string_resources_id)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(CallBlockerStateService.this);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setContentText(getResources().getString(string_resources_id));
        builder.setWhen(System.currentTimeMillis());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setSmallIcon(R.drawable.ic_notification_l);
        }
        else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        Intent intent = new Intent();
        intent.setClass(CallBlockerStateService.this,MainSettingsActivity.class);
        // NEW_TASK is needed because the activity is launched from a service context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingNotificationIntent;
        // Request code 11 keeps this PendingIntent apart from the one Blocking_service makes with
        // code 1.
        pendingNotificationIntent= PendingIntent.getActivity(CallBlockerStateService.this,11, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingNotificationIntent);

        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( this.myPreferences.getBoolean(this.getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),true)  )
        {
            // The receiver is told of the stop only while the state notification is enabled; when
            // it is hidden, the service ends silently.
            sendBroadcast(new Intent(CallBlockerStateService.this,StateServiceStoppedReceiver.class));
        }
    }

}
