/*
 * Shows the user's saved expense searches as a draggable list, one row per saved name, and lets
 * each row open its transactions, edit the search or delete it. Each name's settings are stored
 * under the key "search_saved_" plus the name, as a string that mapStrToMap turns into searchDesc,
 * whereClause and taxTransactionOnly entries. The ordered list of names is stored as the
 * SAVED_SEARCH_NAMES record, joined with commas. That record is rewritten after a delete and when
 * a dragged row is released. The list and the database adapter sit in static fields so that the
 * static view holder can reach them when it saves the order.
 */
package com.garvador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvador.itemtouchhelper.ItemTouchHelperAdapter;
import com.garvador.itemtouchhelper.ItemTouchHelperViewHolder;
import com.garvador.itemtouchhelper.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ExpenseSearchSavedRecyclerAdapter extends RecyclerView.Adapter<ExpenseSearchSavedRecyclerAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    private final OnStartDragListener mDragStartListener;
    /**
     * Static, so every instance shares it and each construction replaces it. It must be an
     * ArrayList, because the delete path and onItemClear cast it to one before joining the names.
     */
    private static List<String> mItems;
    private static ExpenseDbAdapter mDbAdapter;

    public ExpenseSearchSavedRecyclerAdapter(Context context, OnStartDragListener dragStartListener,
                                             List<String> items, ExpenseDbAdapter dbAdapter) {
        mDragStartListener = dragStartListener;
        mItems = items;
        mDbAdapter = dbAdapter;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sort_two, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The row's name is also the suffix of its storage key. A missing record yields the empty
        // default, which is then parsed into the map.
        String searchName = mItems.get(position);
        String searchValueStr = ExpenseUtil2.getValue((Activity) holder.itemView.getContext(), mDbAdapter,
                "search_saved_" + searchName, "");
        holder.text1.setText(searchName);
        // Final so the click handlers below read the settings as they were when the row was bound.
        final HashMap<String, String> map = ExpenseCustomActivities.mapStrToMap(searchValueStr);
        holder.text2.setText(map.get("searchDesc"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity myApp = (Activity) holder.itemView.getContext();
                String[] aOption;
                aOption = new String[]{myApp.getString(R.string.view_transactions),
                        myApp.getString(R.string.edit),
                        myApp.getString(R.string.delete)};
                LayoutInflater inflt = myApp.getLayoutInflater();
                View view = inflt.inflate(R.layout.listview, null);
                //create listview control
                final ListView listConfig = (ListView)view.findViewById(R.id.listview);
                listConfig.setAdapter(new ArrayAdapter<String>(myApp, android.R.layout.simple_list_item_1,
                        aOption));
                final Dialog alertConfig = new Dialog(myApp);
                alertConfig.setTitle(R.string.please_select);
                alertConfig.setContentView(view);
                alertConfig.show();
                // The row's position is taken when the dialog opens, and the delete branch uses
                // it. The clicked option's position only chooses which action runs.
                final int index = holder.getAdapterPosition();
                listConfig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The hosting activity's account extra is passed on to whichever screen
                        // opens.
                        String account = myApp.getIntent().getStringExtra("account");
                        if (position == 0) {
                            String whereClause = map.get("whereClause");
                            String activityDesc = map.get("searchDesc");
                            // parseBoolean gives false for a missing value or any value other than
                            // "true".
                            Boolean isTaxTransactionOnly = Boolean.parseBoolean(map.get("taxTransactionOnly"));
                            Intent intent = new Intent(myApp, ExpenseAccountActivities.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("account", account);
                            bundle.putBoolean("isTaxOnly", isTaxTransactionOnly);
                            bundle.putString("whereClause", whereClause);
                            bundle.putString("activityDesc", activityDesc);
                            intent.putExtras(bundle);
                            myApp.startActivity(intent);
                        }
                        if (position == 1) {
                            // Editing passes the name shown in the row, and the result goes back
                            // to the hosting activity under request code 0.
                            Intent intent = new Intent(holder.itemView.getContext(), ExpenseCustomActivities.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isNew", false);
                            bundle.putString("account", account);
                            String searchName = holder.text1.getText().toString();
                            bundle.putString("selectedSavedSearch", searchName);
                            intent.putExtras(bundle);
                            ((Activity)holder.itemView.getContext()).startActivityForResult(intent, 0);
                        }
                        if (position == 2) {
                            // The name's record and the list entry go first, and the names are
                            // then joined from the shortened list, so the saved record no longer
                            // holds the deleted name. For names a, b, c and index 1, the record is
                            // built from a and c before the view is told that row 1 went.
                            String searchName = mItems.get(index);
                            ExpenseUtil2.deleteValue(myApp, mDbAdapter, "search_saved_" + searchName);
                            mItems.remove(index);
                            String preferenceStr = Util.listToString((ArrayList<String>) mItems, ",");
                            ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference",
                                    "SAVED_SEARCH_NAMES", preferenceStr);
                            notifyItemRemoved(index);
                        }
                        // The dialog closes after any of the three options.
                        alertConfig.dismiss();
                    }
                });
            }
        });
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing the handle starts a drag at once. Returning false leaves the event
                // unconsumed.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public void onItemDismiss(int position) {
        // Drops only the in-memory entry and its row. Neither the name's record nor
        // SAVED_SEARCH_NAMES is written here.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Each call swaps just the two given positions, for example 2 and 3, and returning true
        // accepts the move. The new order is stored by onItemClear.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView text1, text2;
        public final ImageView handleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
            handleView = (ImageView) itemView.findViewById(R.id.handle);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while the touch helper has it selected.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Resets the background and saves the current order of names as SAVED_SEARCH_NAMES. It
            // goes through the static list and adapter because the holder holds no reference to
            // its adapter.
            itemView.setBackgroundColor(0);
            String symbolStr = Util.listToString((ArrayList<String>) mItems, ",");
            ExpenseUtil2.saveRecord(itemView.getContext(), mDbAdapter, "expense_preference",
                    "SAVED_SEARCH_NAMES", symbolStr);
        }
    }
}
