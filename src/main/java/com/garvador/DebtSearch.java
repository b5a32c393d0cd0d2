/*
 * Provides a search screen for debt records and sends the resulting filter to DebtList. Two
 * autocomplete fields suggest descriptions and payees taken from debt rows, and a picker dialog
 * can fill the payee field with a comma-separated choice. Radio buttons narrow the search by
 * direction. Pressing search builds an SQL where clause from these inputs and starts DebtList with
 * it in a Bundle under "whereClause". setupPage reads both the views and the database, so it must
 * run after setContentView and after the adapter exists.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebtSearch extends AppCompatActivity {

	//This class queries debt records, builds where clause and passes to DebtList activity
	private ExpenseDbAdapter mDbAdapter;	

	private AutoCompleteTextView mDescription;	
	private AutoCompleteTextView mPayee;
	private RadioButton rdLend, rdBorrow, rdBoth;
	/**
	 * Holds the activity itself so the anonymous listeners can pass it as a Context.
	 */
	private Context myApp = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this,true);
		setContentView(R.layout.debt_search);
		ExpenseUtil2.setupInsets(this);
		setTitle(R.string.search);
		// Created before setupPage, which reads column values through it.
		mDbAdapter = new ExpenseDbAdapter(this);
		setupPage();
	}

	private void setupPage() {
		mDescription = findViewById(R.id.debtDescriptionInput);
		// This base filter, repeated in every query here, keeps rows whose expense_tag has at
		// least two dashes and whose account or property3 is '$Debt'.
		List<String> descriptions = ExpenseUtil2.getColumnItems(mDbAdapter, "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')","description");
		String[] descArray = descriptions.toArray(new String[descriptions.size()]);
		if (descArray != null && descArray.length > 0){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, descArray);
			mDescription.setAdapter(adapter);
		}
		// One listener serves both fields: auto-text is on and capitalization is off.
		TextKeyListener tk = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.NONE);
		mDescription.setKeyListener(tk);	

		mPayee = findViewById(R.id.debtorInput);

		// Final because the picker listener captures it; the same array feeds both the payee
		// suggestions and the dialog.
		final String[] items = ExpenseUtil2.getColumnItems(mDbAdapter, "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')", "property").toArray(new String[0]);

		if (items != null && items.length > 0){
			ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items); 
			mPayee.setAdapter(a);
		}
		mPayee.setKeyListener(tk);	

		ImageButton editDebtor = (ImageButton) findViewById(R.id.editDebtor);
		editDebtor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//select debtors and put in payee field
				select(items, mPayee);				
			}
		});
		ExpenseUtil2.iconStyle(myApp,editDebtor, Constants.colors[3]);

		rdLend = (RadioButton) findViewById(R.id.rdLend);
		rdBorrow = (RadioButton) findViewById(R.id.rdBorrow);
		rdBoth = (RadioButton) findViewById(R.id.rdBoth);

		Button searchB = (Button) findViewById(R.id.search);
		Util.setButtonStyle(this,searchB,-1);
		searchB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String payee = mPayee.getText().toString();
				String description = mDescription.getText().toString();

				String where_clause;
				if(!"".equals(payee)){

					// With a star, stars are stripped and a substring match is used, so "*smi"
					// gives LIKE '%smi%'. Single quotes are doubled, so "O'Neil" becomes
					// 'o''neil'. Without a star, the text goes through ExpenseUtil2.processStr and
					// the lowercased result becomes the IN list.
					if(payee.indexOf("*")!=-1){
						//like
						where_clause = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')" +
								" and LOWER(property) LIKE '%"+payee.replaceAll("\\*", "").trim().toLowerCase().replace("'", "''")+"%'";
					}else{
						//in
						where_clause = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')" +
								" and LOWER(property) in ("+ExpenseUtil2.processStr(payee.trim()).toLowerCase()+")" ;						
					}
				}else{
					where_clause = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')" ;
				}	
				// rdBoth adds no condition. Lend excludes rows in the Income category, and Borrow
				// keeps only those rows.
				if(rdLend.isChecked())
					where_clause+= " and category!='Income'";

				if(rdBorrow.isChecked())
					where_clause+= " and category='Income'";

				if(!"".equals(description)){
					where_clause +=" and LOWER(description) LIKE '%"+description.trim().toLowerCase().replace("'", "''")+"%'";
				}
				Intent i = new Intent(myApp, DebtList.class);
				Bundle b = new Bundle();
				b.putString("whereClause",where_clause);
				i.putExtras(b);
				startActivity(i);
			}
		});

		Button resetB = (Button) findViewById(R.id.reset);
		Util.setButtonStyle(this,resetB,-1);
		resetB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				// Only the text fields are cleared; the radio selection stays as it is.
				mPayee.setText(null);
				mDescription.setText(null);
			}
		});

	}

	/**
	 * Pre-checks the items that exactly and case-sensitively match the comma-split field text, and
	 * drops entries not in the list. For example, the text "Ann,Bob" with items [Bob, Cy] checks
	 * only index 0.
	 */
	private void select(final String[] items, final TextView tv) {
		boolean[] checkedItem = new boolean[items.length];

		String prevItem = tv.getText().toString();
		if(prevItem!=null && !"".equals(prevItem)){			
			List<String> list = new ArrayList<String>(Arrays.asList(items));
			String[] prevItems = prevItem.split(",");
			for(int i=0;i<prevItems.length;i++){				
				int index = list.indexOf(prevItems[i]);
				if(index<items.length && index!=-1){
					checkedItem[index] = true;	
				}
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.please_select).
		setMultiChoiceItems(items, checkedItem, new DialogInterface.OnMultiChoiceClickListener() {									
			public void onClick(DialogInterface dialog, int id,
					boolean isChecked) {
				// The array is updated in place, and the OK handler reads it back.
				checkedItem[id] = isChecked;									
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {						
				// Joins checked names in list order, so checking 0 and 2 of [A,B,C] gives "A,C".
				// With none checked, the field is emptied.
				String selItem = "";
				for(int i=0;i<checkedItem.length;i++){
					if(checkedItem[i]){
						if("".equals(selItem)){
							selItem = items[i];
						}else{
							selItem+=","+items[i];
						}
					}
				}					
				tv.setText(selItem);
			}
		}).setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {

			// This button is labelled reset, but it sets the field to the first item rather than
			// clearing it.
			public void onClick(DialogInterface dialog, int which) {
				if(items.length>0)
					tv.setText(items[0]);

			}
		}).setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {

			// Writes every item, joined by commas, whatever is checked.
			public void onClick(DialogInterface dialog, int which) {
				if(items.length>0)
					tv.setText(Util.arrayToString(items,","));

			}
		}).show();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         // The action-bar up arrow behaves like the back key.
         case android.R.id.home:
        	 onBackPressed();
             return true;
      }
      return super.onOptionsItemSelected(item);
    }	
}
