/*
 * Binds a list of deal maps to two-line rows, showing the "title" and "description" values.
 * Tapping a row opens its "link" value with ACTION_VIEW. The adapter keeps the caller's list
 * reference without copying it, and getItemCount reads its size on each call.
 */
package com.garvador.bestdeals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

/**
 * The deals of a page: title and description per row; a tap opens the deal's link.
 */
public class DealAdapter extends RecyclerView.Adapter<DealAdapter.DealHolder> {
    private final Context context;
    private final List<HashMap<String, String>> deals;

    public DealAdapter(Context context, List<HashMap<String, String>> deals) {
        this.context = context;
        this.deals = deals;
    }

    static class DealHolder extends RecyclerView.ViewHolder {
        final TextView title, description;

        DealHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    @Override
    public DealHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        return new DealHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(DealHolder holder, int position) {
        // Final so the click listener uses this row's map. The listener is replaced on every bind,
        // so a recycled row opens the deal it currently shows.
        final HashMap<String, String> deal = deals.get(position);
        holder.title.setText(deal.get("title"));
        String description = deal.get("description");
        // The description is HTML turned into plain text; a missing description shows as empty.
        holder.description.setText(description == null ? "" : Html.fromHtml(description).toString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A missing or empty link makes the tap do nothing.
                if (deal.get("link") != null && !"".equals(deal.get("link"))) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deal.get("link"))));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }
}
