/*
 * Loads, edits and saves one note in the expense_note table. onCreate picks the mode from the
 * intent: an edit reads the row's title and content once and keeps rowId, which later makes save
 * update instead of insert. The OK button runs save, which reopens the adapter, writes, closes it,
 * flags the change for sync and closes the screen.
 */
package com.garvador;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The note editor. With where "edit" and rowId it edits that expense_note row (NoteSearch);
 * otherwise it adds a note, filled with the content and linked to the transactionId it is given
 * (a transaction's "add to note"). OK saves and returns RESULT_OK.
 */
public class NoteAdd extends AppCompatActivity {
    private ExpenseDbAdapter mDbAdapter;
    private EditText mTitle, mContent;
    private String rowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.note_add);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.note);
        mDbAdapter = new ExpenseDbAdapter(this);
        mTitle = findViewById(R.id.noteTitle);
        mContent = findViewById(R.id.noteContent);
        if ("edit".equals(getIntent().getStringExtra("where"))) {
            // Kept as a string; save parses it with Long.parseLong, so it must hold a decimal row
            // id.
            rowId = getIntent().getStringExtra("rowId");
            mDbAdapter.open();
            Cursor c = mDbAdapter.fetch("expense_note", new String[] {"note_title", "note_content"}, "_id=?",
                    new String[] {rowId}, null);
            if (c.moveToFirst()) {
                mTitle.setText(c.getString(0));
                mContent.setText(c.getString(1));
            }
            // The cursor and database are closed straight after reading; save opens the adapter
            // again on its own.
            c.close();
            mDbAdapter.close();
        } else {
            // A new note starts with the content extra as its text; without that extra the field
            // stays empty.
            mContent.setText(getIntent().getStringExtra("content"));
        }
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        mDbAdapter.open();
        // One timestamp for both paths; NoteList.retrieveNotes shows this updated value as the
        // note's date.
        long updated = System.currentTimeMillis();
        boolean saved;
        if (rowId != null) {
            ContentValues values = new ContentValues();
            values.put("note_title", mTitle.getText().toString());
            values.put("note_content", mContent.getText().toString());
            values.put("updated", updated);
            saved = mDbAdapter.update("expense_note", Long.parseLong(rowId), values);
        } else {
            Cursor notes = mDbAdapter.fetch("expense_note", new String[] {"_id"}, null, null, null);
            // A new note goes after the existing ones: with 3 notes its order is "4", and NoteList
            // sorts on that order as a number.
            String order = "" + (notes.getCount() + 1);
            notes.close();
            saved = mDbAdapter.insert("expense_note", mDbAdapter.setNoteContentValues(mTitle.getText().toString(),
                    mContent.getText().toString(), order, Util.strUtil(getIntent().getStringExtra("transactionId")),
                    "", "", "0", "", updated)) != -1;
        }
        mDbAdapter.close();
        // Receives whether the write succeeded: the result of update, or an insert row id other
        // than -1.
        ExpenseUtil2.updateSyncFlag(this, saved);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
