package com.garvador;

/**
 * Frequencies of expense_repeating entries: English labels and the codes stored in its frequency
 * column, parallel by index (spinner position). The last two entries are not recurring.
 */
public class ExpenseConstants {

    public static final String[] mFrequency = {
        "Daily", "Weekly", "Every 2 weeks", "Twice a month", "Every 4 weeks", "Monthly",
        "Every 2 month", "Quarterly", "Every 6 month", "Yearly", "One time", "No repeat"
    };

    public static final String[] mFrequencyValue = {
        "1d", "7d", "14d", "1/2m", "28d", "1m", "2m", "3m", "6m", "12m", "0d", "0"
    };
}
