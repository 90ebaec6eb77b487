/*
 * Restarts CallBlockerStateService when told it stopped, but only while
 * BootReceiver.is_a_blocking_mode_on reports a mode for this context.
 */
package quavero.callblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the broadcast that CallBlockerStateService.onDestroy sends while the state notification is
 * on, and starts the service again while one of the four blocking modes is on. With no mode on the
 * service has stopped itself, and starting it again would loop.
 */
public class StateServiceStoppedReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (BootReceiver.is_a_blocking_mode_on(context))
        {
            // Uses the receiving context, so no activity needs to be open for the restart.
            context.startService(new Intent(context, CallBlockerStateService.class));
        }
    }
}
