/*
 * Shows a screen of category icons laid out in rows and returns the chosen drawable resource id to
 * the calling screen. onCreate adds one horizontal row of round image buttons per icon array to
 * the topLayout container. Each button's view id is set to its drawable id, so a click reads
 * v.getId() back, puts it under "resId" in a result intent and finishes. The Reset menu item
 * returns -1 under the same key instead.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ExpenseCategoryIconSelection extends AppCompatActivity {

	LinearLayout contentLayout;

	/**
	 * Each icon array becomes one row, in array order from left to right; the row order comes from
	 * the order of the addLayout calls in onCreate.
	 */
	private int[] foodIcons = { R.drawable.cat_bread, R.drawable.cat_eating,
			R.drawable.cat_drink,
			R.drawable.cat_food,
			R.drawable.cat_fruit, 
			R.drawable.cat_water
			};

	private int[] transportIcons = { R.drawable.cat_car,
            R.drawable.cat_fuel,
            R.drawable.cat_transportation,
            R.drawable.cat_travel,
			R.drawable.cat_hotel,
			R.drawable.cat_attraction
			};

	private int financeIcons[] = {
			R.drawable.cat_atm,
			R.drawable.cat_bank,
			R.drawable.cat_dollar,
			R.drawable.cat_card,
			R.drawable.cat_wallet,
			R.drawable.cat_loan
			};
	
	private int entertainmentIcons[] = {
			R.drawable.cat_entertainment, 
			R.drawable.cat_game,
			R.drawable.cat_music,
            R.drawable.cat_gadget,
            R.drawable.cat_instrument,
            R.drawable.cat_membership
			};
	
	private int[] electronicsIcons = { 
			R.drawable.cat_social,
			R.drawable.cat_phone,
			R.drawable.cat_smartphone,
            R.drawable.cat_electronics,
            R.drawable.cat_mail,
            R.drawable.cat_sms
			};
	
	private int[] homeIcons = { 
			R.drawable.cat_house,
		    R.drawable.cat_laundry,
			R.drawable.cat_clothing, 
			R.drawable.cat_gift,
			R.drawable.cat_shopping, 
			R.drawable.cat_pet
			};
	
	private int[] businessIcons={
			R.drawable.cat_business,
			R.drawable.cat_light,
			R.drawable.cat_education,
			R.drawable.cat_insurance,
			R.drawable.cat_reading,
			R.drawable.cat_office
	};
	
	private int[] healthIcons = {
			R.drawable.cat_health,
			R.drawable.cat_child,
			R.drawable.cat_personal,
			R.drawable.cat_kids,
			R.drawable.cat_stock,
			R.drawable.cat_other
			};
	
	private int [] sportIcons = {
			R.drawable.cat_sport,
			R.drawable.cat_fitness,
			R.drawable.cat_soccer, 
			R.drawable.cat_running, 
			R.drawable.cat_swim, 
			R.drawable.cat_motorcycle
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.linearlayout);

        ExpenseUtil2.setupInsets(this);

		// This must be assigned before any addLayout call, because each call appends its row to
		// this container.
		contentLayout = (LinearLayout) findViewById(R.id.topLayout);
		addLayout(foodIcons);
		addLayout(transportIcons);
		addLayout(financeIcons);
		addLayout(entertainmentIcons);
		addLayout(electronicsIcons);
		addLayout(homeIcons);
		addLayout(businessIcons);
		addLayout(healthIcons);
		addLayout(sportIcons);

	}

	/**
	 * Creates a LinearLayout for each category set.
	 * 
	 * @param cat_res_ids set of category icons
	 */
	private void addLayout(int[] cat_res_ids) {

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		// One listener is shared by every button in the row; it needs nothing but the clicked
		// view, since the view id already holds the drawable id.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(myApp, ExpenseGroupAddEdit.class);
				Bundle bundle = new Bundle();
				// The view id is the drawable id set in the loop below, so the caller receives the
				// resource id of the tapped icon.
				bundle.putInt("resId", v.getId());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		};

		for (int i = 0; i < cat_res_ids.length; i++) {
			ImageButton btn = new ImageButton(this);
			btn.setImageResource(cat_res_ids[i]);
			// Reusing the drawable id as the view id lets the click handler recover the icon
			// without a lookup table or per-button listener.
			btn.setId(cat_res_ids[i]);
			btn.setOnClickListener(listener);
			// SRC_IN keeps the icon's shape but paints all of its visible pixels white.
			btn.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setColorFilter(0x00DCDCDC, android.graphics.PorterDuff.Mode.SRC_ATOP);
            btn.setBackgroundDrawable(oval);

			DisplayMetrics metrics = myApp.getResources().getDisplayMetrics();
			// Converts 8dp to pixels, rounded to nearest: at density 2.0, 8*2.0+0.5 = 16.5 gives
			// 16px; at 1.5, 12.5 gives 12px.
			int pad = (int) (8 * metrics.density + 0.5f);
			btn.setPadding(pad, pad, pad, pad);

			ll.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ll.setPadding(pad, pad, pad, pad);
            // The params object is the LinearLayout.LayoutParams passed to addView above, so the
            // cast holds; it only exists once the button has been added.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
            // 8dp margin all around each button
            marginParams.setMargins(pad, pad, pad, pad);
		}
		contentLayout.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	private static final int RESET_ID	= 0;
	/**
	 * Field initializers run when the activity object is constructed, so this is set before
	 * onCreate or any click uses it.
	 */
	private Context myApp = this;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(Menu.NONE, RESET_ID, Menu.NONE, R.string.reset);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId){
		case RESET_ID:
			Intent i = new Intent(myApp, ExpenseGroupAddEdit.class);
			Bundle bundle = new Bundle();
			// Drawable resource ids are positive, so -1 tells the caller that no icon was chosen.
			bundle.putInt("resId", -1);
			i.putExtras(bundle);
			setResult(RESULT_OK, i);
			finish();
		}
		// Respond to the action bar's Up/Home button
	    if (itemId == android.R.id.home) {
	        // Up acts like Back, so no result is set here and the caller receives RESULT_CANCELED.
	        onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
