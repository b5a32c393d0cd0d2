package com.garvador.bestdeals;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the fetched deals of a page in its list and hides the progress bar; waits for the list
 * while the page's view is not made yet.
 */
public class DealRefreshTask implements Runnable {
    private final BestDeals.DealListFragment fragment;

    public DealRefreshTask(BestDeals.DealListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.recyclerView == null) {
            fragment.handler.postDelayed(this, fragment.retryDelay);
            return;
        }
        List<HashMap<String, String>> deals =
                fragment.dealCache.get(BestDeals.departments[fragment.pageIndex].split(";")[1]);
        if (deals == null) deals = new ArrayList<HashMap<String, String>>();
        if (fragment.recyclerView.getLayoutManager() == null) {
            fragment.recyclerView.setLayoutManager(new LinearLayoutManager(fragment.recyclerView.getContext()));
        }
        fragment.adapter = new DealAdapter(fragment.recyclerView.getContext(), deals);
        fragment.recyclerView.setAdapter(fragment.adapter);
        if (fragment.progressBar != null) fragment.progressBar.setVisibility(View.GONE);
    }
}
