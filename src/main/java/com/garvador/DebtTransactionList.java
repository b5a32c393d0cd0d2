package com.garvador;

import android.os.Bundle;

/**
 * The transactions of one debt: the entry with the "rowId" extra and the payments whose
 * expense_tag is that id, listed and edited as ExpenseAccountActivities does.
 */
public class DebtTransactionList extends ExpenseAccountActivities {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		long rowId = getIntent().getLongExtra("rowId", 0);
		getIntent().putExtra("whereClause", "_id=" + rowId + " OR expense_tag='" + rowId + "'");
		getIntent().putExtra("title", getString(R.string.view_transactions));
		super.onCreate(savedInstanceState);
	}
}
