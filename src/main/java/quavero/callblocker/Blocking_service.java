/*
 * Records one blocked call for each intent it handles. It writes a row with the caller's number,
 * epoch millis and a formatted time into the blocked_calls_log table of the app's "mydata"
 * database, then raises a notification that carries a running count kept in a small file in the
 * app's files directory. Tapping the notification opens Show_my_blocked_calls_log with a
 * "from_not" extra. Call_recever starts it through startWakefulService, and the wake lock that
 * call took is released only by the last line, after the row, notification and count are written.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Blocking_service extends IntentService {

    public Blocking_service() {
        super("Blocking_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //logging the blocked call in the db
        Calendar c = Calendar.getInstance();
        // The pattern uses a 12-hour clock with an AM/PM marker and Locale.ROOT, so the text does
        // not follow the device language; a call at 14:05:09 gives "02:05:09  PM" after the
        // four-space gap.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd    hh:mm:ss  a", Locale.ROOT);
        String formatted = format.format(c.getTime());

        // The extra is carried over from the receiver's broadcast and can be null for a withheld
        // number, in which case the number column gets null.
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        File direct = getFilesDir();
        // The database is opened without the create flag, so it must already exist at this path.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(direct, "mydata").getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("number", incomingNumber);
        values.put("time",c.getTimeInMillis());
        values.put("time_text",formatted);
        db.insert("blocked_calls_log", null, values);
        db.close();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Blocking_service.this);
        String blocked_call_string = Blocking_service.this.getResources().getString(R.string.blocked_call);
        mBuilder.setContentTitle(blocked_call_string);
        // Starting at 0 means a missing or unparsable count file gives a count of 1 after the
        // increment below.
        int n=0;
        // running count of blocked calls shown in the notification
        File file = new File(direct, "notification_nimber");
        if (file.exists()) {
            try {
                FileInputStream fIn = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fIn);
                InputStreamReader inputStreamReader = new InputStreamReader(bis);

                StringBuilder s_builder = new StringBuilder();
                int read_int;
                while ((read_int = inputStreamReader.read()) != -1) {
                    char readed_char = (char) read_int;
                    s_builder.append(readed_char);
                }
                inputStreamReader.close();
                // Empty or non-digit content makes parseInt throw NumberFormatException, which is
                // caught below and leaves n at 0.
                n = Integer.parseInt(s_builder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Example: the file holds "4", so n becomes 5 and the text reads "5 " followed by the
        // blocked_call string.
        n++;
        mBuilder.setContentText(Integer.toString(n) + " " + blocked_call_string);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_notification_l);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        mBuilder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        Intent intent2 = new Intent(Blocking_service.this, Show_my_blocked_calls_log.class);
        intent2.putExtra("from_not", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        PendingIntent resultIntent = PendingIntent.getActivity(Blocking_service.this, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultIntent);
        NotificationManager manager = (NotificationManager) Blocking_service.this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 replaces the previous blocked-call notification instead of stacking a new
        // one, so the count in its text is the only tally shown.
        manager.notify(1, mBuilder.build());
        try {
            // Append is false, so the file is overwritten and holds only the latest count as plain
            // digits.
            FileOutputStream fOut = new FileOutputStream(file, false);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(bos);
            outputStreamWriter.write(Integer.toString(n));
            outputStreamWriter.close();
        } catch (IOException io_exception) {
            io_exception.printStackTrace();
        }
        Call_recever.completeWakefulIntent(intent);
    }
}
