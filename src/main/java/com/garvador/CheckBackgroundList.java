/*
 * Shows a list of background drawables and returns the tapped row's position to the caller as
 * "background_index" with RESULT_OK, then finishes. Tapping the row or the button drawn in it
 * returns the same result. The Up button acts like Back and sets no result.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckBackgroundList extends AppCompatActivity {

  private Context myApp = this;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ExpenseUtil2.setThemeActionBar1(this, true);

    setContentView(R.layout.listview);

    ExpenseUtil2.setupInsets(this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setTitle(getResources().getString(R.string.theme_background_color));

    final ListView listview = (ListView) findViewById(R.id.listview);

    // List order matches checkBackgroundArr, so a row position is an index into that array.
    ArrayList<Integer> background = new ArrayList<Integer>(Arrays.asList(checkBackgroundArr));

    ImageAdapter arrayAdapter =
        new ImageAdapter(this, R.layout.check_background_row, (List<Integer>) background);

    listview.setAdapter(arrayAdapter);

    // click listener, return the selected background
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
      // position is the index into checkBackgroundArr that the caller receives.
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        Intent intent1 = new Intent();

        // return the index of the clicked background
        Bundle myB = new Bundle();
        myB.putInt("background_index", position);
        intent1.putExtras(myB);

        setResult(RESULT_OK, intent1);
        finish();
      }
    };

    listview.setOnItemClickListener(mItemClickListener);
  }

  /**
   * Array order defines the index returned, so reordering changes what an index already held by a
   * caller points to.
   */
  public static final Integer[] checkBackgroundArr =
      {R.drawable.check_background1, R.drawable.check_background2, R.drawable.check_background3,
          R.drawable.check_background4, R.drawable.check_background5, R.drawable.check_background6};

  // Shows each background in a row
  class ImageAdapter extends ArrayAdapter<Integer> {
    /**
     * Drawable resource IDs, one per row.
     */
    private List<Integer> items;
    private int textViewResourceId;

    public ImageAdapter(Context context, int textViewResourceId, List<Integer> items) {
      super(context, textViewResourceId, items);
      this.items = items;
      this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Reuses a recycled row view when one is offered and inflates only otherwise.
      if (v == null) {
        LayoutInflater vi = getLayoutInflater();
        v = vi.inflate(textViewResourceId, parent, false);
      }

      // display the background
      Button layout = (Button) v.findViewById(R.id.image1);

      int colorId = items.get(position);
      layout.setBackgroundResource(colorId);

      // The button gets its own listener that returns the same result as a row click.
      layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent1 = new Intent();
          Bundle myB = new Bundle();
          myB.putInt("background_index", position);
          intent1.putExtras(myB);
          setResult(RESULT_OK, intent1);
          finish();
        }
      });

      return v;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // Up behaves like Back, finishing without a result, so the caller gets RESULT_CANCELED.
        onBackPressed();
        return (true);

      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

}
