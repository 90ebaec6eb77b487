/*
 * Shows the blocked-call log read-only, newest first. When opened from the blocked-call
 * notification, it also deletes the file holding that notification's running count.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.File;

/**
 * Lists the blocked calls of the "blocked_calls_log" table, newest first, each with its number and
 * time text. Opened from the menu, or from the blocked-call notification with "from_not".
 */
public class Show_my_blocked_calls_log extends AppCompatActivity {

    SQLiteDatabase mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_my_blocked_calls_log);

        File direct = getFilesDir();
        // The notification's calls are seen now, so its running count starts again: without the
        // file, Blocking_service's next notification reads 1.
        if (getIntent().getBooleanExtra("from_not", false)) {
            new File(direct, "notification_nimber").delete();
        }

        // Opened read-only since this screen only lists rows; the file must already exist, as
        // OPEN_READONLY does not create it.
        mDB = SQLiteDatabase.openDatabase(new File(direct, "mydata").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        // rows are added as calls are blocked, so the highest _id is the newest call
        Cursor cursor = mDB.query("blocked_calls_log", null, null, null, null, null, "_id DESC");
        ListView blocked_calls_list = (ListView) findViewById(R.id.blocked_calls_list);
        // The adapter keeps the cursor for the screen's life, and the database stays open until
        // onDestroy so the list can keep reading rows as it scrolls.
        blocked_calls_list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"number", "time_text"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDB.close();
    }
}
