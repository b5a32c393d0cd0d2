package com.garvador;

/**
 * The reminders: expense_repeating rows whose property2 is "Reminder:<millis>", listed as
 * ExpenseRepeatingList lists the repeating payments (extra "account" the same way; "$Reminder"
 * keeps them all).
 */
public class ExpenseReminderList extends ExpenseRepeatingList {

    public ExpenseReminderList() {
        selection = "property2 like 'Reminder:%'";
        titleId = R.string.reminder;
    }
}
