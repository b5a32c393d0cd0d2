package com.garvador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of the budget and savings lists: each budget map with its amount, what was spent (saved for
 * rows of type "savings") from spent at the same position, what remains, and the days left.
 */
public class ExpenseBudgetListAdapter extends ArrayAdapter<Map<String, String>> {
    private final int rowLayout;
    private final List<String> spent;

    public ExpenseBudgetListAdapter(Context ctx, int rowLayout, List<Map<String, String>> budgets, List<String> spent) {
        super(ctx, rowLayout, budgets);
        this.rowLayout = rowLayout;
        this.spent = spent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        Map<String, String> budget = getItem(position);
        boolean savings = "savings".equals(budget.get("type"));
        // spent is shorter than the budgets when working one out failed
        String spentAmount = position < spent.size() ? spent.get(position) : "0";
        double amount = Util.convertStrToDouble(budget.get("amount"));
        double used = Util.convertStrToDouble(spentAmount);

        String category = budget.get("category");
        if ("All".equalsIgnoreCase(category) || "All-1".equalsIgnoreCase(category)) {
            category = getContext().getString(R.string.all_categories);
        }
        String subcategory = budget.get("subcategory");
        if (subcategory == null || "".equals(subcategory) || "All".equalsIgnoreCase(subcategory)) {
            subcategory = getContext().getString(R.string.all_subcategories);
        }
        ((TextView) row.findViewById(R.id.text1)).setText(budget.get("account") + ": " + category + ": " + subcategory);
        ((TextView) row.findViewById(R.id.text2)).setText(ExpenseUtil.convertToCurrencyWithMinus(amount));
        ((TextView) row.findViewById(R.id.text3)).setText(ExpenseUtil.convertToCurrencyWithMinus(used));
        TextView remaining = (TextView) row.findViewById(R.id.text4);
        remaining.setText(ExpenseUtil.convertToCurrencyWithMinus(amount - used));
        // spending past the budget is bad; saving past the target is good
        remaining.setTextColor(amount - used < 0 == savings ? Constants.GREEN : Constants.RED);
        ((ProgressBar) row.findViewById(R.id.progress)).setProgress(Math.max(0, ExpenseUtil.calcPercent("" + amount, "" + used)));

        String details = "";
        if ("expired".equals(budget.get("expired"))) {
            details = getContext().getString(R.string.expired);
        } else if (budget.get("daysLeft") != null) {
            String totalDays = budget.get("totalDays");
            details = getContext().getString(R.string.days_left,
                    budget.get("daysLeft") + (totalDays == null ? "" : "/" + totalDays));
        }
        String description = Util.strUtil(budget.get("description"));
        ((TextView) row.findViewById(R.id.text5)).setText((details + "  " + description).trim());
        return row;
    }
}
