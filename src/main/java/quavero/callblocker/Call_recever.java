/*
 * Reacts to phone-state broadcasts and acts only on the ringing state. It gets the hidden
 * ITelephony through reflection on TelephonyManager's getITelephony, then applies the first
 * enabled blocking mode in the same order CallBlockerStateService uses. Each time a call is ended,
 * the broadcast's extras, including the number, go to Blocking_service through
 * startWakefulService, which holds a wake lock until that service completes. The white and black
 * lists are read from the exception_numbers_list and blocked_numbers_list tables of the same
 * "mydata" database Blocking_service writes to.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
* receives phone state changes and ends incoming calls that match the blocking settings
* */
public class Call_recever extends WakefulBroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// This can be null when the number is withheld or not supplied with the broadcast.
		String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        /*
        * if ringer is ringing, then the call is incoming
        * */
		if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {

            /*
            * get the TelephonyManager object
            * */
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {

                /*
                * get the need class, method then interface, to end the call incoming in this code
                * */
				Class telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
				// getDeclaredMethod looks only at methods declared on the runtime class itself; if
				// it is missing, the NoSuchMethodException is caught below and no call is ended.
				Method method = telephonyManagerClass.getDeclaredMethod("getITelephony");
				// The method is not public, so access checks must be turned off before invoke.
				method.setAccessible(true);
				ITelephony telephonyservice = (ITelephony) method.invoke(telephonyManager);

				SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                /*
                * if all calls are set to be blocked
                * end the call
                * log the event(the call)in the database in "blocked_calls_log" table
                * issue a notification
                * */
				if(myPreferences.getBoolean(context.getResources().getString(R.string.block_all_calls_pref_key), false))
				{
					telephonyservice.endCall();
                    Intent start_blocking_serviceIntent = new Intent(context, Blocking_service.class);
                    // putExtras copies every extra of the phone-state broadcast, so
                    // Blocking_service reads the incoming number from the same key.
                    start_blocking_serviceIntent.putExtras(intent);
                    startWakefulService(context, start_blocking_serviceIntent);
				}

                /*
                * if only white list numbers are allowed
                * */
                else if(myPreferences.getBoolean(context.getResources().getString(R.string.block_all_except_pref_key), false))
				{
                    // With a null number this stays false, so a withheld caller is always blocked
                    // in white-list mode.
                    boolean found_in_exception_list=false;
                    if(incomingNumber!=null)
                    {
						File direct = context.getFilesDir();
						SQLiteDatabase mDB = SQLiteDatabase.openDatabase(new File(direct, "mydata").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
						Cursor cursor = mDB.rawQuery("select * from exception_numbers_list", null);
						String number;
						int exception_number_column_index=cursor.getColumnIndex("exception_numbers");
						while(cursor.moveToNext())
						{
							number = cursor.getString(exception_number_column_index);
							// PhoneNumberUtils.compare matches numbers loosely, so a stored number
							// written with separators or another prefix form can still match the
							// caller.
							if(PhoneNumberUtils.compare(incomingNumber,number))
							{
								found_in_exception_list=true;
								// One match is enough to let the call through, so the scan stops
								// there.
								break;
							}
						}
						cursor.close();
						mDB.close();
                    }
                    if(!found_in_exception_list)
					{
						telephonyservice.endCall();
                        Intent start_blocking_serviceIntent = new Intent(context, Blocking_service.class);
                        start_blocking_serviceIntent.putExtras(intent);
                        startWakefulService(context, start_blocking_serviceIntent);
					}
                }

                //if all unknown calls are set to be blocked
                else if(myPreferences.getBoolean(context.getResources().getString(R.string.block_unkown_calls_pref_key), false))
                {
                    // A withheld number counts as unknown; the early return skips the contacts
                    // lookup, which needs a number.
                    if(incomingNumber==null)
                    {
                        telephonyservice.endCall();
                        Intent start_blocking_serviceIntent = new Intent(context, Blocking_service.class);
                        start_blocking_serviceIntent.putExtras(intent);
                        startWakefulService(context, start_blocking_serviceIntent);
                        return;
                    }

					ContentResolver contentResolver = context.getContentResolver();
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, incomingNumber);
					Cursor cursor = contentResolver.query(uri, null, null, null, null);
					// The null check comes first so moveToNext is never called on a null cursor;
					// no matching contact row means the call is ended.
					if (cursor == null || (!cursor.moveToNext()) ) {
						//caller not found in the contacts
						telephonyservice.endCall();
                        Intent start_blocking_serviceIntent = new Intent(context, Blocking_service.class);
                        start_blocking_serviceIntent.putExtras(intent);
                        startWakefulService(context, start_blocking_serviceIntent);
					}
					if(cursor!=null)
					{
						cursor.close();
					}
                }

                //if just blacklisted numbers are set to be blocked
                //checks whether incoming call is in the blacklist
                else if(myPreferences.getBoolean(context.getResources().getString(R.string.block_certain_calls_pref_key),false))
                {
                    // A withheld number is never blocked in black-list mode, since there is
                    // nothing to compare.
                    if(incomingNumber!=null)
                    {
                        String str;
						File direct = context.getFilesDir();
						SQLiteDatabase mDB = SQLiteDatabase.openDatabase(new File(direct, "mydata").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
						Cursor cursor = mDB.query("blocked_numbers_list", null, null, null, null, null, null);
						int blocked_number_column_index = cursor.getColumnIndex("blocked_numbers");
						while (cursor.moveToNext()) {
							str = cursor.getString(blocked_number_column_index);
							if (PhoneNumberUtils.compare(incomingNumber,str))
							{
								telephonyservice.endCall();
                                Intent start_blocking_serviceIntent = new Intent(context, Blocking_service.class);
                                start_blocking_serviceIntent.putExtras(intent);
                                startWakefulService(context, start_blocking_serviceIntent);
                                // Stopping at the first match ends and logs the call only once,
                                // even if the list holds duplicates.
                                break;
							}
						}
						cursor.close();
						mDB.close();
                    }
                }
			}
			catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				// If the reflection step fails, the error is only printed and the ringing call is
				// left alone.
				e.printStackTrace();
			}
		}
	}
}
