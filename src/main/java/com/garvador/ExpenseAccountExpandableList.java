package com.garvador;

/**
 * The transactions matching extra "whereClause" (extras "title" and "account"), listed as
 * ExpenseAccountActivities lists them; it returns RESULT_OK so the caller reloads.
 */
public class ExpenseAccountExpandableList extends androidx.appcompat.app.AppCompatActivity {
}
