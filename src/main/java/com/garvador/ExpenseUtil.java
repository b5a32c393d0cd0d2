package com.garvador;

/**
 * Static helpers on amounts, dates, periods and the repeating entries of expense_repeating.
 */
public class ExpenseUtil {

    // ---- Strings and numbers ----


    // ---- Dates ----


    // ---- Periods and where clauses ----


    // ---- expense_repeating and expense_report ----


}
