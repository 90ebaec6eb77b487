/*
 * Edits one single-column list of numbers in the "mydata" database. onCreate opens the database,
 * binds a cursor over the whole table to the list, and wires the add button and the row taps.
 * Every insert or delete is followed by a fresh query handed to the adapter. table and column are
 * first read in onCreate, so a subclass can set them in its constructor.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Shows the numbers of the block list, which Call_recever reads in block-list mode. A typed number
 * is added with the button; tapping a listed number asks before removing it.
 */
public class Show_blocked_numbers_activity extends AppCompatActivity {

    // the table and column that this screen shows and changes
    String table = "blocked_numbers_list";
    String column = "blocked_numbers";

    SQLiteDatabase mDB;
    SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_numbers);

        // OPEN_READWRITE without CREATE_IF_NECESSARY fails when the file is missing, so this
        // screen relies on the copy the main screen makes from the assets.
        mDB = SQLiteDatabase.openDatabase(new File(getFilesDir(), "mydata").getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // SimpleCursorAdapter needs an _id column, which the all-columns query supplies; flag 0
        // registers no observer, so the list changes only through changeCursor.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, query_numbers(),
                new String[]{column}, new int[]{android.R.id.text1}, 0);
        ListView numbers_list = (ListView) findViewById(R.id.numbers_list);
        numbers_list.setAdapter(adapter);

        final EditText number_edit_text = (EditText) findViewById(R.id.number_edit_text);
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = number_edit_text.getText().toString().trim();
                // an empty entry is not stored
                if (!number.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put(column, number);
                    mDB.insert(table, null, values);
                    number_edit_text.setText("");
                    // changeCursor closes the old cursor and shows the new rows; without it the
                    // added number would not appear.
                    adapter.changeCursor(query_numbers());
                }
            }
        });

        numbers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Show_blocked_numbers_activity.this);
                builder.setTitle(R.string.remove_number);
                builder.setMessage(((TextView) view).getText());
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deleting by _id removes just the tapped row, even when the same number
                        // was added twice.
                        mDB.delete(table, "_id = ?", new String[]{Long.toString(id)});
                        adapter.changeCursor(query_numbers());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });
    }

    /**
     * All columns and rows, with no sort order, so rows come in SQLite's stored order; the screen
     * tests find the first added number at position 0.
     */
    private Cursor query_numbers() {
        return mDB.query(table, null, null, null, null, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closes the shown cursor before the database
        adapter.changeCursor(null);
        mDB.close();
    }
}
