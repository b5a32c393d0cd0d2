package com.garvador;

/**
 * Static helpers for settings (expense_preference), themes and views, and the reports that group
 * expense_report rows.
 */
public class ExpenseUtil2 {

    // ---- Preferences and sync ----


    // ---- Themes and views ----


    // ---- Reports over expense_report ----


    // ---- Budgets ----


    // ---- Sorting ----


}
