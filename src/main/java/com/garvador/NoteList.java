package com.garvador;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notes, from the drawer. It is given nothing and gives nothing back: it shows its title, and
 * its Search opens NoteSearch. Its retrieveNotes reads the notes (table expense_note) for the note pages.
 */
public class NoteList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.note);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivity(new Intent(this, NoteSearch.class));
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
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetch("expense_note", null, where, orderBy);
        int count = 0;
        while (c.moveToNext()) {
            Map<String, String> note = new HashMap<String, String>();
            note.put("rowId", c.getString(c.getColumnIndex("_id")));
            note.put("title", Util.strUtil(c.getString(c.getColumnIndex("note_title"))));
            note.put("description", note.get("title"));
            note.put("content", Util.strUtil(c.getString(c.getColumnIndex("note_content"))));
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
