package com.garvador;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * This Class "ExpenseDailyRowAdapter" is custom ArrayAdapter class for View.
 * "getView" which return a View is overridden.
 * 
 * */
public class ExpenseDailyRowAdapter extends ArrayAdapter<Map<String, Object>>
{
	private List<Map<String, Object>> items;
	private int textViewResourceId;
	private LayoutInflater mInflater;
	/**
	 * Row backgrounds alternate between these two colours.
	 */
	private int[] colors = new int[] { 0x30FFFFFF, 0x1848ADFF };
	SharedPreferences mySettings ;
	
	/**
	 * Constructor
	 * @param context Context
	 * @param textViewResourceId Row Layout file
	 * @param items List of objects to be bound to the view. 
	 */
	public ExpenseDailyRowAdapter(Context context, int textViewResourceId,
			List<Map<String, Object>> items){
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		mySettings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
	}
	
	/**
	 * "Hook method" overridden. Data is bound to the row View.
	 * 
	 * @param position - position in the View. Starts from zero
	 * @param convertView  - child View
	 * @param parent - parent View
	 * 
	 **/
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = convertView;
		if (view == null){
			// Inflated without a parent, so the row keeps no layout params from the list.
			view = mInflater.inflate(textViewResourceId, null);
		}
			
		Map<String, Object> map = items.get(position);
		// With a null map, a recycled view keeps its old text, but its background is still set
		// below.
		if (map != null){
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			TextView text3 = (TextView) view.findViewById(R.id.text3);
			TextView text4 = (TextView) view.findViewById(R.id.text4);
	      	 TextView text6 = (TextView) view.findViewById(R.id.text5);
			
	      	    String amount = (String)map.get("amount");
			    if(amount!=null){
				amount = amount.trim();
			    }
			   
			    String category = (String)map.get("category");
			    // Categories starting with "Income" show the amount in green; everything else,
			    // including null, shows in red.
			    if(category!=null && category.startsWith("Income")){
			    	text1.setTextColor(Constants.GREEN);
			    }else{
				    text1.setTextColor(Constants.RED);
			    }
			    text1.setText(amount);
				text2.setText((String)map.get("category"));
				text3.setText((String)map.get("paymentMethod"));
				// Only an exactly empty reference leaves the payment method on its own; any other
				// value is appended after "|".
				if(!"".equals((String)map.get("referenceNumber"))){
					text3.setText((String)map.get("paymentMethod")+"|"+
							(String)map.get("referenceNumber"));
				}
				text4.setText((String)map.get("fulldescription"));
				text6.setText((String)map.get("property"));
				
		}
		int theme_color =  mySettings.getInt("THEME_COLOR", 0);
		// Theme values 1 or above 3 replace the pair for good, so later rows keep the dark
		// colours.
		if(theme_color==1 || theme_color >3)
			this.colors = new int[] { 0X00000000, 0X99393939 };
		// Even positions take colors[0] and odd positions take colors[1], for example position 5
		// gives index 1.
		int colorPos = position % colors.length;
		view.setBackgroundColor(colors[colorPos]);

		return view;
	}// end of overriding getView().

}// end of ExpenseDailyRowAdapter class
