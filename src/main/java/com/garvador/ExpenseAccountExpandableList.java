package com.garvador;

/**
 * "View transactions" of budgets, summaries and charts: the transactions matching extra
 * "whereClause" under extra "title", as ExpenseAccountActivities lists them; it returns RESULT_OK
 * so the caller reloads.
 */
public class ExpenseAccountExpandableList extends ExpenseAccountActivities {
}
