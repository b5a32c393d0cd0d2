package com.garvador;

import android.content.Context;

/**
 * The default filter of the activities list of an account.
 */
public class ExpenseActivitiesDefault {

	/**
	 * Returns the rows of the account up to the end of today; "All" takes every account.
	 */
	public static String getDefaultWhereClause(Context context, String account) {
		if("All".equals(account)) return "expensed<=" + Util.getEndOfDayLong();
		return "account='" + Util.utlStr(account).replace("'", "''") + "' and expensed<=" + Util.getEndOfDayLong();
	}
}
