/*
 * Starts CallBlockerStateService with a "BOOT" extra on any broadcast it receives, but only while
 * at least one blocking preference is on; the check is static and package-visible so other classes
 * can share it.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // When all four modes are off, nothing is started and no state notification appears.
        if( is_a_blocking_mode_on(context) )
        {
            Intent myIntent = new Intent(context, CallBlockerStateService.class);
            // The BOOT extra lets the service show a short notification even when the state
            // notification is turned off.
            myIntent.putExtra("BOOT",true);
            context.startService(myIntent);
        }
    }

    /**
     * Whether one of the four blocking modes is on; StateServiceStoppedReceiver reads them the same
     * way.
     */
    static boolean is_a_blocking_mode_on(Context context)
    {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Resources res = context.getResources();
        // A preference that was never set counts as false.
        return myPreferences.getBoolean(res.getString(R.string.block_all_calls_pref_key), false) || myPreferences.getBoolean(res.getString(R.string.block_all_except_pref_key), false) || myPreferences.getBoolean(res.getString(R.string.block_unkown_calls_pref_key), false) || myPreferences.getBoolean(res.getString(R.string.block_certain_calls_pref_key), false);
    }
}
