package com.garvador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Row adapter: text1 shows the map value under the key named by viewBy, and text2 shows the
 * "amount" string, colored by its sign and by typeId.
 */
public class ExpenseArrayAdapter extends ArrayAdapter<Map<String, Object>> {

	private int textViewResourceId;
	private List<Map<String, Object>> items;
	private LayoutInflater mInflater;
	private Context context;
	private String viewBy;
	private int typeId;

	
	public ExpenseArrayAdapter(Context context, int textViewResourceId, List<Map<String, Object>> items, String viewBy, int typeId){
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		this.mInflater  = LayoutInflater.from(context);
		this.viewBy = viewBy;
		this.typeId = typeId;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			view = mInflater.inflate(textViewResourceId, null);
		}
		
		Map<String, Object> expense = items.get(position);
		
		if(expense != null){
			TextView tv1 = (TextView) view.findViewById(R.id.text1);
			TextView tv2 = (TextView) view.findViewById(R.id.text2);
			
			
			String amount = (String) expense.get("amount");
			if(amount.startsWith("--")){
				// This removes every minus sign, so "--12" becomes "12" and is colored as
				// positive.
				amount = amount.replace("-", "");
			}
			if(amount != null){
				amount = amount.trim();
			}

			// This sets the default color from the sign. The typeId checks below override it, so
			// their order matters.
			if(amount != null && amount.startsWith("-")){
				tv2.setTextColor(Constants.RED);
			} else {
				tv2.setTextColor(Constants.GREEN);
			}
				
			// Type 1 amounts are always shown in green
			if(typeId == 1){
				tv2.setTextColor(Constants.GREEN);
			} 
			
			// Type 2: negative or zero amounts are shown in red
			if( typeId == 2 && (amount.startsWith("-") || "0".equals(amount))){
				tv2.setTextColor(Constants.RED);
			}
			
			String tv1Str = (String) expense.get(viewBy);
			
			// For date views of 7 or more than 27 entries, prefix the day name in the device language
			if("expenseDate".equals(viewBy) && (items.size() == 7 || items.size() > 27)){
				Locale local = Locale.US;
				// Check also the selected language
				String selLang = context.getResources().getConfiguration().locale.getDisplayLanguage(Locale.US);
				if("CHINESE".equalsIgnoreCase(selLang)){
					local = Locale.CHINESE;
				} else if("FRENCH".equalsIgnoreCase(selLang)){
					local = Locale.FRENCH;
				} else if("GERMAN".equalsIgnoreCase(selLang)){
					local = Locale.GERMAN;
				}
				try {
					// Dates are parsed with US rules, and only the output uses the chosen locale,
					// for example "Mon, " in US.
					SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US); 
					Date retObj = sdf.parse(tv1Str);
					SimpleDateFormat newSdf = new SimpleDateFormat("EEE, "+ExpenseManager.dateFormat, local);
					tv1Str = newSdf.format(retObj);
				} catch (Exception e) {
					// Case of exception, do not change, send the same string back for displaying like the other values.
					e.printStackTrace();
				}
			}
			
			tv1.setText(tv1Str);
			
			// Minus signs are dropped when a type is set
			amount=": "+ExpenseUtil.convertToCurrencyWithMinus(typeId > 0 ? amount.replace("-", "") : amount);

			tv2.setText(amount);
		}
		
		return view;
	}
	
}
