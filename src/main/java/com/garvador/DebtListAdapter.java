/*
 * getView reuses or inflates the row layout and binds one debt map. Its category decides borrow or
 * lend; amounts are formatted as currency, and the bar shows paid as a share of amount through
 * calcPercent. The due date is read from tag in yyyy-MM-dd and shown in the display format.
 */
package com.garvador;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of DebtList: lend or borrow with the payee or payer, the amount, paid and remaining
 * with a bar of the share paid, and the due date with the description, red once overdue.
 */
public class DebtListAdapter extends ArrayAdapter<Map<String, Object>> {
	private final int rowLayout;

	public DebtListAdapter(Context context, int rowLayout, List<Map<String, Object>> rows) {
		super(context, rowLayout, rows);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		Map<String, Object> row = getItem(position);
		Resources res = getContext().getResources();
		// Any category beginning with "Income", including "Income:Sub", counts as a borrow.
		boolean borrow = Util.strUtil(row.get("category")).startsWith("Income");
		String amount = Util.strUtil(row.get("amount"));
		String paid = Util.strUtil(row.get("paid"));
		double remaining = Util.convertStrToDouble(Util.strUtil(row.get("remaining")));
		String dueDate = Util.strUtil(row.get("tag"));
		long dueDateLong = ExpenseUtil.covertDateStrTolong(dueDate, "yyyy-MM-dd", Locale.US);

		((TextView) view.findViewById(R.id.text1)).setText(res.getString(borrow ? R.string.borrow : R.string.lend) + " " + Util.strUtil(row.get("property")));
		TextView amountView = view.findViewById(R.id.text2);
		amountView.setText(ExpenseUtil.convertToCurrency(amount));
		((TextView) view.findViewById(R.id.text3)).setText(res.getString(R.string.paid) + ": " + ExpenseUtil.convertToCurrency(paid));
		((TextView) view.findViewById(R.id.text4)).setText(res.getString(R.string.remaining) + ": " + ExpenseUtil.convertToCurrencyWithMinus(remaining));
		((ProgressBar) view.findViewById(R.id.progress)).setProgress(ExpenseUtil.calcPercent(amount, paid));
		TextView dueView = view.findViewById(R.id.text5);
		dueView.setText(res.getString(R.string.due_date) + ": " + Util.convertDateFormat(dueDate, "yyyy-MM-dd", ExpenseManager.dateFormat)
				+ "  " + Util.strUtil(row.get("description")));
		// Comparing with the start of today keeps a debt due today from being overdue; one with
		// nothing remaining never is.
		boolean overdue = remaining > 0 && dueDateLong < Util.getStartOfDayLong(Calendar.getInstance());
		// Otherwise it takes the amount view's colour, which also clears the red from a recycled
		// row.
		dueView.setTextColor(overdue ? Constants.RED : amountView.getCurrentTextColor());
		return view;
	}
}
