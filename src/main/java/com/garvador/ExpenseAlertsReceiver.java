/*
 * Receives a broadcast and starts the app's alert checks in a way that depends on the Android
 * version: a WorkManager job on API 31 and up, a foreground service on API 27 to 30, a plain
 * service below API 26, and an in-process background thread on API 26 exactly. Only the thread
 * path uses this class's own methods: onReceive stores the context in myApp and the
 * NotificationManager in mNM, then starts mTask, which runs four checks in a fixed order. The four
 * checks are repeating payments, budgets, a daily input reminder and credit card dues. Each check
 * builds notifications on channel "channel-01" and posts them through mNM. The budget, input and
 * credit card checks use date strings kept in the "MY_PORTFOLIO_TITLES" preferences, so each alert
 * fires at most once per formatted date.
 */
package com.garvador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ExpenseAlertsReceiver extends BroadcastReceiver {
    /**
     * Assigned only in the API 26 branch of onReceive, before the thread starts. Every show method
     * calls notify on it, so they depend on that assignment having happened.
     */
    NotificationManager mNM;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The outer test sends API 26 and up into the nested branches. Because the middle branch
        // is strictly greater than O, API 26 itself falls through to the in-receiver thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The tag lets WorkManager look up or cancel this kind of request as a group. Each
                // broadcast enqueues a new request.
                OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ExpenseAlertsWorker.class)
                        .addTag("EXPENSE_ALERT_WORKER_TAG")
                        .build();
                WorkManager.getInstance(context).enqueue(worker);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                // Reached only for API 27 through 30.
                context.startForegroundService(new Intent(context, ExpenseAlertsService.class));
            } else {
                // myApp must be set before the thread starts, because mTask skips every check
                // while myApp is null.
                myApp = context;
                mNM = (NotificationManager) myApp.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel-01";
                    // The user-visible name of the channel.
                    CharSequence channelName = "Channel Name";
                    // Recreating a channel with an existing id does not change its importance, so
                    // later calls leave the first registration in effect. The id must match the
                    // "channel-01" used by every builder in this class.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
                    mNM.createNotificationChannel(notificationChannel);
                }
                // onReceive returns without waiting for this thread to finish.
                Thread thr = new Thread(null, mTask, "ExpenseAlertsService");
                thr.start();
            }
        } else {
            // Before API 26 a background service can be started directly.
            context.startService(new Intent(context, ExpenseAlertsService.class));
        }
    }

    /**
     * Show a repeating payment, reminder or transfer notification.
     */
    private void showNotification(String title, String msg, int id) {

        // The repeating-payment list is the default target. A title equal to "$Reminder" or
        // "$Transfer", ignoring case, switches to the reminder or transfer list, and any other
        // title keeps the default.
        Intent intent = new Intent(myApp, ExpenseRepeatingList.class);
        if ("$Reminder".equalsIgnoreCase(title)) {
            intent = new Intent(myApp, ExpenseReminderList.class);
        }

        if ("$Transfer".equalsIgnoreCase(title)) {
            intent = new Intent(myApp, ExpenseRepeatingTransferList.class);
        }

        // The title, which is the text before "@" in checkAlerts, is handed to the target screen
        // as its "account" extra.
        Bundle b = new Bundle();
        b.putString("account", title);
        intent.putExtras(b);

        // The id also serves as the request code, so alerts with different ids get separate
        // pending intents. An immutability flag is required from API 31 on.
        PendingIntent contentIntent = PendingIntent.getActivity(myApp,
                id,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(myApp.getApplicationContext(), "channel-01");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(myApp.getText(R.string.app_name));
        mBuilder.setContentText(msg);
        mBuilder.setSmallIcon(R.drawable.icon_alert);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.getNotification();
        Notification notification = mBuilder.build();
        // Ids come from the message text, so only an identical alert replaces an earlier one.
        mNM.notify(R.string.local_service_started + id, notification);
    }

    /**
     * One try block covers all four checks, so an exception in an earlier check skips the later
     * ones, and the exception is only printed.
     */
    Runnable mTask = new Runnable() {
        public void run() {
            // Locking on mBinder keeps two runs started from this receiver instance from
            // interleaving.
            synchronized (mBinder) {
                try {
                    if (myApp != null) {
                        checkAlerts();
                        checkBudgetAlerts();
                        showInputAlert();
                        showCreditCardAlert();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Used as the lock for the alert task.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }

    };

    /**
     * Holds the context given to onReceive. It stays null unless the API 26 branch ran.
     */
    Context myApp;

    /**
     * Each message is expected as "title@text" and is split at its first "@", so "Rent@Due
     * tomorrow" shows the text "Due tomorrow" with the title "Rent". A message with no "@" makes
     * substring(0, -1) throw, and the catch in mTask then ends the run.
     */
    private void checkAlerts() {
        ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(myApp);

        ArrayList<String> msgs = ExpenseUtil.checkRepeatingPaymentAlerts(myApp, mDbHelper);
        for (int c = 0; c < msgs.size(); c++) {
            String msg = msgs.get(c);
            String subMsg = msg.substring(msg.indexOf("@") + 1);

            String title = msg.substring(0, msg.indexOf("@"));
            int id = msg.hashCode();
            showNotification(title, subMsg, id);
        }
    }

    private void checkBudgetAlerts() {
        ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(myApp);
        // Refreshes the shared account-name setting, falling back to "Personal Expense" when none
        // is stored.
        ExpenseManager.myAccountNames = ExpenseUtil2.getValue(myApp, mDbHelper,
                "MY_ACCOUNT_NAMES", "Personal Expense");

        ArrayList<Map<String, String>> dailyBudgetList = new ArrayList<Map<String, String>>();
        ArrayList<Map<String, String>> weeklyBudgetList = new ArrayList<Map<String, String>>();
        ArrayList<Map<String, String>> monthlyBudgetList = new ArrayList<Map<String, String>>();
        ArrayList<Map<String, String>> yearlyBudgetList = new ArrayList<Map<String, String>>();

        // The four empty lists are out-parameters that prepareBudgetAlerts fills with the daily,
        // weekly, monthly and yearly budgets.
        ExpenseUtil2.prepareBudgetAlerts(myApp, mDbHelper, dailyBudgetList,
                weeklyBudgetList, monthlyBudgetList, yearlyBudgetList);

        // This string is compared with the stored "BUDGET_ALERT" value, so the gate only matches
        // when the same dateFormat produced both strings.
        Calendar currentCal = Calendar.getInstance();
        String currentDate = new SimpleDateFormat(ExpenseManager.dateFormat,
                Locale.US).format(currentCal.getTime());

        // Daily Budget
        String whereClauseDaily = "expensed>=" + Util.getStartOfDayLong(currentCal)
                + " and expensed<=" + Util.getEndOfDayLong(currentCal) + " and category!='Income'";

        // Receives the spending per budget for today, counted from the start to the end of the
        // current day and leaving out the Income category.
        ArrayList<String> chargelist = new ArrayList<String>();
        ExpenseBudgetFragmentList.retrieveExpensePerBudget(mDbHelper,
                whereClauseDaily, dailyBudgetList, chargelist, null);

        // Weekly Budget
        String whereClauseWeekly = ExpenseUtil.thisWeekWhereClause(0,
                "All", 2);
        // Every "='null'" condition in the generated clause becomes "!='null'", so for example
        // "account='null'" turns into "account!='null'". The monthly and yearly clauses get the
        // same rewrite.
        whereClauseWeekly = whereClauseWeekly.replace("='null'", "!='null'");
        ArrayList<String> whereClauseWeeklyList = new ArrayList<String>();
        ExpenseBudgetFragmentList.retrieveExpensePerBudget(mDbHelper,
                whereClauseWeekly, weeklyBudgetList, whereClauseWeeklyList, null);

        // Monthly Budget
        String whereClauseMonthly = ExpenseUtil.thisMonthWhereClause(0,
                "All", 2);
        whereClauseMonthly = whereClauseMonthly.replace("='null'", "!='null'");
        ArrayList<String> whereClauseMonthlyList = new ArrayList<String>();
        ExpenseBudgetFragmentList.retrieveExpensePerBudget(mDbHelper,
                whereClauseMonthly, monthlyBudgetList, whereClauseMonthlyList, null);

        // Yearly Budget
        String whereClauseYearly = ExpenseUtil.thisYearWhereClause(0,
                "All", 2);
        whereClauseYearly = whereClauseYearly.replace("='null'", "!='null'");
        ArrayList<String> whereClauseYearlyList = new ArrayList<String>();
        ExpenseBudgetFragmentList.retrieveExpensePerBudget(mDbHelper,
                whereClauseYearly, yearlyBudgetList, whereClauseYearlyList, null);

        // Once, Only Budget
        ArrayList<Map<String, String>> onetimeBudgetList = ExpenseBudgetOnetimeFragment.retrieveBudget(mDbHelper);
        // onetimeUpdate fills this list with the amount spent against each one-time budget, in the
        // same order as onetimeBudgetList.
        ArrayList<String> onetimeBudgetSpentList = new ArrayList<String>();
        ExpenseBudgetOnetimeFragment.onetimeUpdate(mDbHelper, onetimeBudgetList, null, onetimeBudgetSpentList);


        // The same preferences file holds the input-reminder and credit-card dates used by the
        // later checks.
        SharedPreferences prefs = myApp.getSharedPreferences(
                "MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        String lastBudgetDate = prefs.getString("BUDGET_ALERT", "");

        SharedPreferences.Editor editor = prefs.edit();
        // The date is recorded only when at least one of the five messages is non-empty. A day
        // with no exceeded budget therefore leaves the key unchanged, and the checks run again on
        // the next trigger.
        if (!lastBudgetDate.equals(currentDate)) {
            String msg = "";
            // Daily checkBudget
            msg = ExpenseUtil2.checkBudget(myApp, dailyBudgetList, chargelist);
            if (!"".equals(msg)) {
                String daily = myApp.getResources().getString(
                        R.string.daily);
                daily = daily + " " + myApp.getResources()
                        .getString(R.string.budget_alert);

                // The third argument is the tab to open, numbered 0 to 4 for daily, weekly,
                // monthly, yearly and once-only. The id is the hash of title plus message.
                showBudgetNotification(daily, msg, 0, (daily + msg).hashCode());
                editor.putString("BUDGET_ALERT", currentDate);
            }
            // Weekly checkBudget
            msg = ExpenseUtil2.checkBudget(myApp, weeklyBudgetList,
                    whereClauseWeeklyList);
            if (!"".equals(msg)) {
                String weekly = myApp.getResources().getString(
                        R.string.weekly);
                weekly = weekly + " " + myApp.getResources().getString(
                        R.string.budget_alert);

                showBudgetNotification(weekly, msg, 1, (weekly + msg).hashCode());
                editor.putString("BUDGET_ALERT", currentDate);
            }
            // Monthly checkBudget
            msg = ExpenseUtil2.checkBudget(myApp, monthlyBudgetList,
                    whereClauseMonthlyList);
            if (!"".equals(msg)) {
                String monthly = myApp.getResources().getString(
                        R.string.monthly);
                monthly = monthly + " " + myApp.getResources().getString(
                        R.string.budget_alert);

                showBudgetNotification(monthly, msg, 2, (monthly + msg).hashCode());
                editor.putString("BUDGET_ALERT", currentDate);
            }
            // Yearly checkBudget
            msg = ExpenseUtil2.checkBudget(myApp, yearlyBudgetList, whereClauseYearlyList);
            if (!"".equals(msg)) {
                String yearly = myApp.getResources().getString(
                        R.string.yearly);
                yearly = yearly + " " + myApp.getResources().getString(
                        R.string.budget_alert);

                showBudgetNotification(yearly, msg, 3, (yearly + msg).hashCode());
                editor.putString("BUDGET_ALERT", currentDate);
            }
            // Once, Only checkBudget
            msg = ExpenseUtil2.checkBudget(myApp, onetimeBudgetList, onetimeBudgetSpentList);
            if (!"".equals(msg)) {
                String yearly = myApp.getResources().getString(
                        R.string.once_only);
                yearly = yearly + " " + myApp.getResources().getString(
                        R.string.budget_alert);

                showBudgetNotification(yearly, msg, 4, (yearly + msg).hashCode());
                editor.putString("BUDGET_ALERT", currentDate);
            }

            // A single synchronous write after all five checks stores the date set by any of them.
            editor.commit();
        }
    }

    /**
     * Reloads several shared static settings from the database before building the notification.
     * Because showInputAlert and showCreditCardAlert run after this, a fired budget alert also
     * changes the dateFormat they format with.
     */
    private void showBudgetNotification(String title, String msg, int tabId, int id) {

        ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(myApp);
        ExpenseManager.firstDayOfMonth = ExpenseUtil2.getValue(myApp, mDbHelper,
                "firstDayOfMonth", 1);
        ExpenseManager.firstDayOfWeek = ExpenseUtil2.getValue(myApp, mDbHelper,
                "firstDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
        ExpenseManager.dateFormat = ExpenseUtil2.getValue(myApp, mDbHelper,
                "DATE_FORMAT", "yyyy-MM-dd");
        ExpenseManager.firstMonthOfYear = ExpenseUtil2.getValue(myApp, mDbHelper,
                "firstMonthOfYear", 0);
        ExpenseManager.currencyFormat = ExpenseUtil2.getValue(myApp, mDbHelper,
                "CURRENCY_FORMAT", ExpenseManager.currencyFormat);
        ExpenseManager.myAccountNames = ExpenseUtil2.getValue(myApp, mDbHelper,
                "MY_ACCOUNT_NAMES", null);

        Intent intent = new Intent(myApp,
                ExpenseBudgetFragmentList.class);
        Bundle b = new Bundle();
        // Opens the budget screen for all accounts, on the tab given by tabId.
        b.putString("account", "All");
        b.putInt("tabId", tabId);
        intent.putExtras(b);

        PendingIntent contentIntent = PendingIntent.getActivity(myApp,
                id,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(myApp.getApplicationContext(), "channel-01");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setSmallIcon(R.drawable.icon_alert);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.getNotification();
        Notification notification = mBuilder.build();
        mNM.notify(R.string.local_service_started + id, notification);
    }

    private void showInputAlert() {
        // Posts the daily input reminder at most once per date, within a two-hour window.
        String inputMsg = myApp.getResources().getString(R.string.daily_reminder_msg);
        Calendar currentCal = Calendar.getInstance();
        String currentDate = new SimpleDateFormat(ExpenseManager.dateFormat,
                Locale.US).format(currentCal.getTime());

        SharedPreferences prefs = myApp.getSharedPreferences(
                "MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        String lastInputDate = prefs.getString("INPUT_ALERT", "");
        SharedPreferences.Editor editor = prefs.edit();

        // The id is random from 0 to 99, so two reminders can share a slot.
        int id = new Random().nextInt(100);
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int dailyReminderTime = prefs.getInt("DAILY_REMINDER_TIME", 0);
        // A stored time of 0 disables the reminder. With a time of 21, the window is 20:00 to
        // 21:59, and storing INPUT_ALERT afterwards stops a repeat on the same date.
        if (dailyReminderTime != 0 && !lastInputDate.equals(currentDate) &&
                (currentHour == dailyReminderTime - 1 || currentHour == dailyReminderTime)) {
            String title = myApp.getResources().getString(R.string.app_name) + " - " + currentDate;

            Intent intent = new Intent(myApp,
                    ExpenseManager.class);

            PendingIntent contentIntent = PendingIntent.getActivity(myApp, id, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(myApp.getApplicationContext(), "channel-01");
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(inputMsg);
            mBuilder.setSmallIcon(R.drawable.icon_alert);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.getNotification();
            Notification notification = mBuilder.build();
            mNM.notify(R.string.local_service_started + id, notification);

            editor.putString("INPUT_ALERT", currentDate);
            editor.commit();
        }
    }

    private void showCreditCardAlert() {

        String msg;
        ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(myApp);
        // Holds the list of credit card account names. When it is null or empty, no card alerts
        // are checked.
        String ccAccount = ExpenseUtil2.getValue(myApp, mDbHelper,
                "CREDIT_CARD_ACCOUNT", null);
        if (ccAccount == null || "".equals(ccAccount)) {
            return;
        }

        ArrayList<String> list = Util.strToList(ccAccount);
        for (int c = 0; c < list.size(); c++) {
            // Each card's setting is a comma-separated string: field 1 is the cycle start day,
            // field 2 the due day and field 3 the days of warning, and a "0" in field 3 turns the
            // alert off.
            String payDate = ExpenseUtil2.getValue(myApp, mDbHelper,
                    list.get(c) + "_CREDIT_CARD_ACCOUNT", null);
            if (payDate == null || "".equals(payDate)) {
                continue;
            }

            String[] ccValues = payDate.split(",");

            // These defaults are used only when the setting has a single field.
            int startDate = 1;
            int paymentDate = 28;
            if (ccValues.length > 1) {
                startDate = Integer.valueOf(ccValues[1]);
                paymentDate = Integer.valueOf(ccValues[2]);
            }

            if (ccValues.length > 3 && "0".equals(ccValues[3])) {
                continue;
            }

            // Requires at least four fields. With fewer, the index throws, and mTask catches it,
            // ending this run for the remaining accounts.
            int remainderDays = Integer.parseInt(ccValues[3]);


            Calendar paymentDateCal = Calendar.getInstance();
            // The time is set to the end of the due day. A day past the month's end (31 in a
            // 30-day month) rolls into the next month.
            paymentDateCal.set(Calendar.DATE, paymentDate);
            paymentDateCal.set(Calendar.HOUR_OF_DAY, 23);
            paymentDateCal.set(Calendar.MINUTE, 59);
            paymentDateCal.set(Calendar.SECOND, 59);
            paymentDateCal.set(Calendar.MILLISECOND, 999);

            Calendar currentDateCal = Calendar.getInstance();
            // Once the due moment of this month has passed, the next month's due day is used. For
            // example, on the 29th with a due day of 28, the due date is the 28th of next month.
            if (currentDateCal.after(paymentDateCal)) {
                paymentDateCal.add(Calendar.MONTH, 1);
            }

            long diff = paymentDateCal.getTimeInMillis()
                    - Calendar.getInstance().getTimeInMillis();
            // Divide before narrowing so differences over ~24 days do not overflow
            int days = (int) (diff / (1000 * 60 * 60 * 24));

            paymentDateCal.set(Calendar.HOUR_OF_DAY, 23);
            paymentDateCal.set(Calendar.MINUTE, 59);
            paymentDateCal.set(Calendar.SECOND, 59);
            paymentDateCal.set(Calendar.MILLISECOND, 999);

            // The alert is considered only when the due date is within the configured number of
            // days.
            if (days <= remainderDays) {

                Calendar startActiveCal = Calendar.getInstance();
                long activeFrom = 0;
                // Traced with a start day of 15: on the 20th, 21 is at least 15, so DATE becomes
                // 14 and then 13. On the 5th the else branch gives the 13th of the previous month.
                // Either way activeFrom is the end of that day.
                if (startActiveCal.get(Calendar.DATE) + 1 >= startDate) {
                    startActiveCal.set(Calendar.DATE, startDate - 1);
                    startActiveCal.add(Calendar.DATE, -1);
                } else {
                    startActiveCal.set(Calendar.DATE, startDate - 1);
                    startActiveCal.add(Calendar.MONTH, -1);
                    startActiveCal.add(Calendar.DATE, -1);
                }

                startActiveCal.set(Calendar.HOUR_OF_DAY, 23);
                startActiveCal.set(Calendar.MINUTE, 59);
                startActiveCal.set(Calendar.SECOND, 59);
                startActiveCal.set(Calendar.MILLISECOND, 999);
                activeFrom = startActiveCal.getTimeInMillis();

                // Single quotes in the account name are doubled, which is the SQL rule for a quote
                // inside a string literal. The clause totals the non-Income spending on this
                // account before activeFrom.
                String where = "account='" + list.get(c).replace("'", "''") + "' AND category!='Income' AND expensed<"
                        + activeFrom;
                String preBalance = ExpenseUtil2.getExpenseTotal(mDbHelper, where, null);

                where = "account='" + list.get(c).replace("'", "''") + "' AND category='Income' AND expensed<="
                        + paymentDateCal.getTimeInMillis();
                // Totals the Income entries on this account up to the end of the due day.
                String income = ExpenseUtil2.getExpenseTotal(mDbHelper, where, null);

                // The balance is income minus earlier spending. A result of zero or more means
                // nothing is owed, so the account is skipped.
                String accountBalance = "" + ExpenseUtil.addAmount("-" + preBalance, income);
                accountBalance = ExpenseUtil.convertToCurrencyWithMinus(accountBalance);

                if (Util.convertStrToDouble(accountBalance) >= 0) {
                    continue;
                }

                // The minus sign is dropped so the message shows the amount owed as a positive
                // figure.
                accountBalance = accountBalance.replace("-", "");

                SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat,
                        Locale.US);
                String currentDate = sdf.format(Calendar.getInstance().getTime());

                // The template's placeholders are replaced in turn: "###" with the account, "$$$"
                // with the amount and "%%%" with the formatted due date.
                msg = myApp.getResources().getString(R.string.cc_alert_msg);
                msg = msg.replace("###", list.get(c));
                msg = msg.replace("$$$", accountBalance);
                msg = msg.replace("%%%", sdf.format(paymentDateCal.getTime()));

                SharedPreferences prefs = myApp.getSharedPreferences(
                        "MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
                String lastAlertDate = prefs.getString(list.get(c)
                        + "_CREDIT_CARD_ALERT", "");
                SharedPreferences.Editor editor = prefs.edit();

                int id = msg.hashCode();
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Unlike showInputAlert, an unset time here defaults to hour 21, and only that
                // exact hour matches.
                int dailyReminderTime = prefs.getInt("DAILY_REMINDER_TIME", 21);

                // The alert is limited to once per account per date, using a separate key for each
                // account.
                if (!lastAlertDate.equals(currentDate) && currentHour == dailyReminderTime) {
                    String title = myApp.getResources().getString(R.string.due_date)
                            + " - " + sdf.format(paymentDateCal.getTime());
                    Intent intent = new Intent(myApp,
                            ExpenseManager.class);

                    PendingIntent contentIntent = PendingIntent.getActivity(myApp, id, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(myApp.getApplicationContext(), "channel-01");
                    mBuilder.setContentTitle(title);
                    mBuilder.setContentText(msg);
                    mBuilder.setSmallIcon(R.drawable.icon_alert);
                    mBuilder.setContentIntent(contentIntent);
                    mBuilder.getNotification();
                    Notification notification = mBuilder.build();
                    // Assigning the flags replaces whatever flags the builder set with auto-cancel
                    // alone. The defaults line then adds the default sound.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    mNM.notify(R.string.local_service_started + id, notification);

                    editor.putString(list.get(c) + "_CREDIT_CARD_ALERT", currentDate);
                    editor.commit();
                }
            }
        }
    }
}
