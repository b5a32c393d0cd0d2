/*
 * Robolectric tests that insert budgets, transactions and repeating payments, fire the alerts
 * broadcast through a PendingIntent, wait for WorkManager to finish the queued alert work, and
 * then check each posted notification's text and the screen its content intent opens. setUp starts
 * the startup provider so WorkManager gets initialised. tearDown clears the static WorkManager and
 * AppInitializer instances so the next test builds fresh ones. alarms counts the broadcasts sent
 * in one test, which tells alarm() how many finished work items to wait for.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.app.PendingIntent;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * One day in milliseconds, used to place payment dates a day before or after today.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private ExpenseDbAdapter db;
    private long today;
    /**
     * JUnit creates a new test instance per test method, so this count starts at zero in every
     * test.
     */
    private int alarms;

    @Before
    public void setUp() {
        // Makes the app's date format the same "yyyy-MM-dd" that the reminder test uses to format
        // its expected due date.
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        app = RuntimeEnvironment.getApplication();
        // The system creates the manifest's providers at the app's start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(InitializationProvider.class);
        db = new ExpenseDbAdapter(app);
        db.open();
        // Start of the current day. Inserted dates are offsets from it, e.g. today + 60000 is
        // 00:01 today.
        today = Util.getStartOfDayLong(Calendar.getInstance());
    }

    @After
    public void tearDown() {
        db.close();
        // the next test's app gets its own WorkManager, as a new process would
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // AppInitializer also keeps its instance statically. Clearing it lets setupContentProvider
        // run the initializers again in the next test.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    }

    /**
     * Inserts an expense_repeating row whose other fields are fixed. Only the account, category,
     * remind time, payment date (passed twice) and property2 vary between calls.
     */
    private void repeating(String account, String category, String remindTime, long nextPaymentDate, String property2) {
        db.insert("expense_repeating", db.setRepeatingContentValues(account, "Rent", "1200", "12", category, "",
                "", "1m", remindTime, "0", nextPaymentDate, nextPaymentDate, 0, "", "", property2, ""));
    }

    /** Sends the alarm's PendingIntent as MainActivity sets it, waits for the queued work, gives the notifications. */
    private List<Notification> alarm() throws Exception {
        PendingIntent.getBroadcast(app, 0, new Intent(app, ExpenseAlertsReceiver.class), PendingIntent.FLAG_IMMUTABLE).send();
        alarms++;
        // Loops until the number of finished tagged work items reaches alarms, so a second alarm
        // in the same test waits for its own work and not just the first one.
        do {
            // The short sleep gives the worker's background thread time to run between idles of
            // the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle(); // the worker is started on the main thread
        } while (WorkManager.getInstance(app).getWorkInfosByTag("EXPENSE_ALERT_WORKER_TAG").get().stream()
                .filter(w -> w.getState().isFinished()).count() < alarms);
        // The list still holds notifications from earlier alarms unless they were cancelled, which
        // is why the reminder test cancels all of them before its second alarm.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        // Throws NullPointerException when the extra is missing, which fails the test.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void dailyBudgetAlertOpensTheDailyBudgetTab() throws Exception {
        ExpenseManager.myAccountNames = "Cash";
        // Daily budget of 50 for Cash with 40 in the alert field. Spending 45 passes 40 but stays
        // under 50, giving "45.00/50.00". The same budget with 39 spent posts nothing in the last
        // test.
        db.insert("expense_budget", db.setBudgetContentValues("Cash", "All", "All", "0", "50", "", "40", "", "", "", 0));
        db.insert("expense_report", db.getContentValues("Cash", "45", "Food", "", "", "", "", "", "", "", "", "", "",
                "", "", today + 60000, today));

        List<Notification> posted = alarm();
        assertEquals(1, posted.size());
        assertEquals("Daily Budget Alert", text(posted.get(0), Notification.EXTRA_TITLE));
        assertEquals("Cash:All:All 45.00/50.00", text(posted.get(0), Notification.EXTRA_TEXT));
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ExpenseBudgetFragmentList.class.getName(), opened.getComponent().getClassName());
        // The budget screen opens on tab 0 for a daily budget alert.
        assertEquals(0, opened.getIntExtra("tabId", -1));
    }

    @Test
    public void dueRemindersAreAnnouncedOnceAndOpenTheirList() throws Exception {
        // Due today, with remind time "1,0" and property2 "Reminder:1". The notice opens the
        // reminder list with "$Reminder" as its account.
        repeating("Cash", "Rent", "1,0", today, "Reminder:1");
        String due = ExpenseUtil.covertDateLongToStr(today, "yyyy-MM-dd");
        List<Notification> posted = alarm();
        assertEquals(1, posted.size());
        assertEquals("Rent 1,200.00 - Due Date: " + due, text(posted.get(0), Notification.EXTRA_TEXT));
        Intent reminders = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ExpenseReminderList.class.getName(), reminders.getComponent().getClassName());
        assertEquals("$Reminder", reminders.getStringExtra("account"));

        // the reminder is not given again; a payment due tomorrow, reminded one day before, is
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Due at 01:00 tomorrow with remind time "2,0" and property2 "NO". This is a plain
        // repeating payment, and its notice opens ExpenseRepeatingList for its own account.
        repeating("Cash", "Rent", "2,0", today + DAY + 3600000, "NO");
        posted = alarm();
        // Exactly one notification proves the first reminder was not posted again.
        assertEquals(1, posted.size());
        Intent payments = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ExpenseRepeatingList.class.getName(), payments.getComponent().getClassName());
        assertEquals("Cash", payments.getStringExtra("account"));
    }

    @Test
    public void nothingIsPostedWhenNothingIsDue() throws Exception {
        ExpenseManager.myAccountNames = "Cash";
        db.insert("expense_budget", db.setBudgetContentValues("Cash", "All", "All", "0", "50", "", "40", "", "", "", 0));
        db.insert("expense_report", db.getContentValues("Cash", "39", "Food", "", "", "", "", "", "", "", "", "", "",
                "", "", today + 60000, today));
        // These three rows must all stay silent: remind time "0,0" due today, a reminder due
        // tomorrow with only one day's notice, and a payment that was due yesterday.
        repeating("Cash", "Rent", "0,0", today, "NO");
        repeating("Cash", "Rent", "1,0", today + DAY, "Reminder:1");
        repeating("Cash", "Rent", "1,0", today - DAY, "NO");

        assertEquals(0, alarm().size());
    }
}
