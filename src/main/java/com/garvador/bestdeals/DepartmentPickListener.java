package com.garvador.bestdeals;

import android.content.DialogInterface;

/**
 * Turns the deals pager to the department picked in the list (same order as the tabs).
 */
public class DepartmentPickListener implements DialogInterface.OnClickListener {
    private final BestDeals activity;

    public DepartmentPickListener(BestDeals activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.pager.setCurrentItem(which);
    }
}
