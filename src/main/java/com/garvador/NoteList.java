/*
 * Lists the notes and reloads them when an editor reports a save. showNotes fills a fresh list
 * with retrieveNotes, binds title and content to each row and ties a tap to that same list, so a
 * position maps to the row id shown. Edit, add and search are all started with one request code,
 * and onActivityResult rebuilds the list only on RESULT_OK, so backing out leaves it as is.
 */
package com.garvador;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notes, from the drawer. It is given nothing and gives nothing back: it lists the notes, a tap
 * edits one (NoteAdd), its Add adds one and its Search opens NoteSearch. Its retrieveNotes reads
 * the notes (table expense_note) for the note pages.
 */
public class NoteList extends AppCompatActivity {
    /**
     * The one request code shared by every screen this list starts.
     */
    private static final int NOTE_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.note);
        showNotes();
    }

    private void showNotes() {
        final List<Map<String, String>> notes = new ArrayList<Map<String, String>>();
        // Multiplying by 1 sorts note_order as a number; NoteAdd writes it as a string, and as
        // text "10" would sort before "2".
        retrieveNotes(new ExpenseDbAdapter(this), null, "note_order*1 ASC", notes);
        ListView list = findViewById(R.id.listview);
        list.setAdapter(new SimpleAdapter(this, notes, R.layout.touch_list_note_row, new String[] {"title", "content"},
                new int[] {R.id.text1, R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id comes from the map behind the tapped position; NoteAdd edits that
                // row.
                startActivityForResult(new Intent(NoteList.this, NoteAdd.class).putExtra("where", "edit")
                        .putExtra("rowId", notes.get(position).get("rowId")), NOTE_ID);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // NoteAdd sets RESULT_OK after saving; the back button leaves the result at
        // RESULT_CANCELED, so there is no reload.
        if (requestCode == NOTE_ID && resultCode == RESULT_OK) showNotes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is search and Menu.FIRST + 1 is add; onOptionsItemSelected relies on these
        // ids.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivityForResult(new Intent(this, NoteSearch.class), NOTE_ID);
            return true;
        } else if (item.getItemId() == Menu.FIRST + 1) {
            startActivityForResult(new Intent(this, NoteAdd.class), NOTE_ID);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends one map per expense_note row matching where, in orderBy order, and returns how many
     * were appended. Keys: rowId, title, description (the title too), content, date (the updated
     * time in ExpenseManager.dateFormat), transactionId, order, reminder, tag and property.
     */
    public static int retrieveNotes(ExpenseDbAdapter db, String where, String orderBy, List<Map<String, String>> out) {
        // The adapter is opened only if the caller had not opened it, and closed only in that
        // case, so a caller holding it open keeps it open.
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetch("expense_note", null, where, orderBy);
        int count = 0;
        // Rows are appended after whatever out already holds, so the count returned is the number
        // added, not the size of out.
        while (c.moveToNext()) {
            Map<String, String> note = new HashMap<String, String>();
            note.put("rowId", c.getString(c.getColumnIndex("_id")));
            note.put("title", Util.strUtil(c.getString(c.getColumnIndex("note_title"))));
            note.put("description", note.get("title"));
            note.put("content", Util.strUtil(c.getString(c.getColumnIndex("note_content"))));
            // The updated millis, written by NoteAdd on each save, become the display date.
            note.put("date", ExpenseUtil.covertDateLongToStr(c.getLong(c.getColumnIndex("updated")), ExpenseManager.dateFormat));
            note.put("transactionId", Util.strUtil(c.getString(c.getColumnIndex("transaction_id"))));
            note.put("order", Util.strUtil(c.getString(c.getColumnIndex("note_order"))));
            note.put("reminder", Util.strUtil(c.getString(c.getColumnIndex("reminder"))));
            note.put("tag", Util.strUtil(c.getString(c.getColumnIndex("note_tag"))));
            note.put("property", Util.strUtil(c.getString(c.getColumnIndex("property"))));
            out.add(note);
            count++;
        }
        c.close();
        if (opened) db.close();
        return count;
    }
}
