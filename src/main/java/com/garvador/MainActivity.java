/*
 * Hosts the main screen: one tab per account named in the comma-separated MY_ACCOUNT_NAMES
 * setting, plus an "All" tab when there are several, with each page a MainOverviewFragment built
 * by the inner Adapter. onCreate builds the account list, pager, drawer menu and the two floating
 * buttons, which open other screens for a result. onActivityResult rebuilds the list and refreshes
 * the pager whenever a child screen returns RESULT_OK. Pressing back or home runs BackupTask,
 * which saves a backup and reschedules the alert and sync alarms, then either shows exitDialog or
 * calls terminate. The static accountNameList is the shared state: tab positions, pager pages and
 * launch extras all index into it.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvador.dropboxnew.DropboxActivity;
import com.garvador.webserver.WebserverActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {
    
	/**
	 * Request code for most child screens; onActivityResult treats it the same as ACCOUNT_ID, so
	 * any RESULT_OK rebuilds the tabs whichever screen returned.
	 */
	private static final int ACTIVITY_ACCOUNT = 0;
    /**
     * Menu.FIRST is 1, used as the request code when the account list screen is opened from the
     * options menu.
     */
    private static final int ACCOUNT_ID = Menu.FIRST;
    /**
     * Request code for the device-credential check: RESULT_CANCELED finishes the activity and
     * RESULT_OK makes the pager visible again.
     */
    private final int SCREEN_LOCK = 99;
	public static String dateFormat = "MM/dd/yyyy";
	public static int firstDayOfMonth = 1;
	public static int firstMonthOfYear = 0;
	/**
	 * Taken once, when the class loads, from the default locale's Calendar.
	 */
	public static int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

	CoordinatorLayout mainContent;

    /**
     * Index i in this list is both tab i and pager page i, which lets the buttons and the Adapter
     * look up the account for the selected tab by position. It is replaced with a new list on each
     * rebuild, not changed in place.
     */
    private static ArrayList<String> accountNameList = new ArrayList<String>();
    /**
     * "YES"/"NO" value of the excludeTransfer setting, reloaded on create and after each child
     * result and passed to every overview fragment.
     */
    static String excludeTransferFlag= "NO";

    ViewPager viewPager;
    private TabLayout tabs;
    Adapter adapter;
    private FloatingActionButton fabMileage;
    private DrawerLayout mDrawerLayout;
    /**
     * Banner view reused by the exit prompt; it stays null until onResume or the prompt's cancel
     * button fills it in.
     */
    View view;
    ExpenseDbAdapter mDbAdapter;
    Context myApp;

    /**
     * Keeps the activity as a Context the anonymous listeners and the Adapter can use, and can
     * cast back to Activity for the ad helpers.
     */
    public MainActivity() {
        super();
        myApp = this;
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBarHome(this);
        setContentView(R.layout.main_activity);
        mDbAdapter = new ExpenseDbAdapter(this);
        // Read before the Adapter exists so the first fragments get the current flag.
        excludeTransferFlag = ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO");
        SharedPreferences settings = getSharedPreferences(
                "MY_PORTFOLIO_TITLES", 0);
        // When screen lock is on, the pager is hidden until onActivityResult sees RESULT_OK for
        // SCREEN_LOCK. The intent is launched only when the KeyguardManager returns one.
        if(settings.getBoolean("SCREEN_LOCK", false)) {
            findViewById(R.id.viewpager).setVisibility(View.INVISIBLE);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.app_name), getString(R.string.screen_lock_msg));
            if (i != null) {
                startActivityForResult(i, SCREEN_LOCK);
            }
        }

        // Splitting on commas turns a setting like "Home,Work" into [Home, Work]; with no setting
        // the single tab is "Personal Expense".
        String[] tempList = ExpenseUtil2.getValue(myApp, mDbAdapter,
                "MY_ACCOUNT_NAMES", "Personal Expense").split(",");

        accountNameList = new ArrayList<String>(Arrays.asList(tempList));
        // "All" is added only when there are at least two accounts, at the front or the back
        // depending on selectAllFirstTab. Example: [Home, Work] becomes [All, Home, Work] with
        // "YES", otherwise [Home, Work, All].
        if(accountNameList.size() > 1) {
            if("YES".equalsIgnoreCase(ExpenseUtil2.getValue(myApp, mDbAdapter,
                    "selectAllFirstTab", "NO"))) {
                accountNameList.add(0, "All");
            } else {
                accountNameList.add("All");
            }
        }
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // THEME_COLOR values of 6 or above give a transparent toolbar and app bar; lower values
        // use the accent color.
        int position = settings.getInt("THEME_COLOR", 0);
        if(position >= 6){
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            appBarLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(
                    myApp));
            appBarLayout.setBackgroundColor(ExpenseUtil2.getAccentColor(
                    myApp));
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new Adapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        tabs = (TabLayout) findViewById(R.id.tabs);
        // Tabs get their titles from Adapter.getPageTitle, so they follow accountNameList.
        tabs.setupWithViewPager(viewPager);
        // A single account needs no tab strip.
        if(accountNameList.size() <= 1) {
            tabs.setVisibility(View.GONE);
        }


        fabMileage = (FloatingActionButton) findViewById(R.id.fab_mileage);
        fabMileage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMileage = new Intent(myApp, ExpenseMileageNewEdit.class);
                Bundle extras = new Bundle();
                // The selected tab position doubles as the list index because the pages map one to
                // one onto accountNameList.
                int tabId =tabs.getSelectedTabPosition();
                extras.putInt("tabId", tabId);
                extras.putString("account", MainActivity.accountNameList.get(tabId));
                extras.putStringArrayList("accountList", MainActivity.accountNameList);
                intentMileage.putExtras(extras);

                startActivityForResult(intentMileage, ACTIVITY_ACCOUNT);
            }
        });

        // The caller may name an account to open; otherwise the stored default is used, and if no
        // accounts are saved yet, the localized "personal expense" name is saved as the first
        // account.
        String  accountName = getIntent().getStringExtra("account");
        if(accountName==null || "".equals(accountName)) {
            String myAccountNames =
                    ExpenseUtil2.getValue(myApp, mDbAdapter,
                            "MY_ACCOUNT_NAMES", null);

            if(myAccountNames != null && !"".equals(myAccountNames)) {
                // The stored index counts accounts only, so it shifts by one when "All" sits
                // first. Example: stored 1 with [All, Home, Work] gives 2, which is Work. An unset
                // value of -1 becomes 0 with "All" first, and is clamped to 0 otherwise.
                position = ExpenseUtil2.getValue(myApp, mDbAdapter, "Default_Account_Index", -1) ;
                if (accountNameList.indexOf("All") == 0) {
                    position = position + 1;
                }
                if (position > accountNameList.size() - 1 || position < 0) {
                    position = 0;
                }

                accountName = accountNameList.get(position);
            } else {
                accountName = getResources().getString(R.string.personal_expense);
                ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference",
                        "MY_ACCOUNT_NAMES", accountName);
            }
        }

        // A name not found in the list leaves the pager on its first page.
        if(accountNameList != null && accountNameList.indexOf(accountName)!=-1) {
            viewPager.setCurrentItem(accountNameList.indexOf(accountName));
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemBackground(ContextCompat.getDrawable(this, android.R.color.transparent));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        LinearLayout navHeader = (LinearLayout)navigationView.getHeaderView(0).findViewById(R.id.nav_header);
        if (navHeader != null) {
            // The drawer header image depends on whether the app runs under the pro package name.
            if ("com.garvador.pro".equals(myApp.getApplicationContext().getPackageName())) {
                navHeader.setBackgroundResource(R.drawable.em_pro);
            } else {
                navHeader.setBackgroundResource(R.drawable.em_free);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The pro package hides the upgrade entry in the drawer.
        if ("com.garvador.pro".equals(myApp.getApplicationContext().getPackageName())) {
            Menu menu = navigationView.getMenu();
            MenuItem menuitem = menu.findItem(R.id.pro);
            if (menuitem != null) {
                menuitem.setVisible(false);
            }
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                // Mark the clicked item as checked
                menuItem.setChecked(true);
                mDrawerLayout.closeDrawers();  // Closing drawer on item click
                String account;
                invalidateOptionsMenu();
                // Falls back to the first account when the current page index is beyond the list.
                account = accountNameList.get(0);
                if (viewPager.getCurrentItem() < accountNameList.size()) {
                    account = accountNameList.get(viewPager.getCurrentItem());
                }

                switch (menuItem.getItemId()) {
                    case R.id.about:
                        startActivityForResult(new Intent(myApp,
                                AboutUs.class), ACTIVITY_ACCOUNT);
                        break;
                    case R.id.pro:
                        startActivity(new Intent(myApp, ProEdition.class));
                        return true;
                    case R.id.settings: {
                        Intent iSettings = new Intent(myApp, Settings.class);
                        Bundle extras = new Bundle();
                        extras.putInt("tabId", viewPager.getCurrentItem());
                        extras.putString("account", account);
                        extras.putBoolean("new_home_settings", true);
                        iSettings.putExtras(extras);
                        startActivityForResult(iSettings, ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.debt: {
                        startActivityForResult(new Intent(myApp,
                                DebtList.class), ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.savings: {
                        Intent iSavings = new Intent(myApp, ExpenseSavingsFragmentList.class);
                        Bundle extras = new Bundle();
                        extras.putString("account", account);
                        iSavings.putExtras(extras);
                        startActivityForResult(iSavings, ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.note: {
                        startActivityForResult(new Intent(myApp,
                                NoteList.class), ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.reminder: {
                        Intent iReminder = new Intent(myApp, ExpenseReminderList.class);
                        Bundle extras = new Bundle();
                        int tabId = viewPager.getCurrentItem();
                        extras.putInt("tabId", tabId);
                        extras.putString("account", account);
                        iReminder.putExtras(extras);
                        startActivityForResult(iReminder, ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.tools: {
                        Intent iTools = new Intent(myApp, ExpenseTools.class);
                        Bundle extras = new Bundle();
                        extras.putInt("tabId", viewPager.getCurrentItem());
                        extras.putString("account", account);
                        iTools.putExtras(extras);
                        startActivityForResult(iTools, ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.more: {
                        Intent iMore = new Intent(myApp, MoreFeatures.class);
                        Bundle extras = new Bundle();
                        extras.putInt("tabId", viewPager.getCurrentItem());
                        extras.putString("account", account);
                        iMore.putExtras(extras);
                        startActivityForResult(iMore, ACTIVITY_ACCOUNT);
                        return true;
                    }
                    case R.id.homepage: {
                        // The listener turns off the HOMEPAGE preference and restarts at
                        // ExpenseManager with NEW_TASK, CLEAR_TOP and CLEAR_TASK, so this activity
                        // and the rest of the back stack are cleared.
                        DialogInterface.OnClickListener onClickOldHomepage = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences settings = getSharedPreferences(
                                        "MY_PORTFOLIO_TITLES", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("HOMEPAGE", false);
                                editor.commit();

                                Intent intentHome = new Intent(myApp, ExpenseManager.class);
                                intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentHome);

                            }
                        };

                        // The dialog explains the home page and offers a way back to the old
                        // interface through onClickOldHomepage.
                        Util.createFileOpenDialog(
                                myApp,
                                null,
                                getResources().getString(
                                        R.string.home_page),
                                -1,
                                getResources().getString(
                                        R.string.homepage_help), "OK",
                                null,
                                getResources().getString(
                                        R.string.old_homepage), onClickOldHomepage).show();
                        return true;
                    }
                    // Items not handled above only close the drawer and mark the item checked.
                    default:
                        if (menuItem.getItemId() == R.id.about) {
                            startActivity(new Intent(getApplication(), AboutUs.class));
                        }
                        break;
                }

                return true;
            }
        });
        // A tap opens a new transaction for the current page's account and passes the whole list
        // so the next screen can offer other accounts.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(ExpenseUtil2.getAccentColor1(
                myApp)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, ExpenseNewTransaction.class);
                Bundle extras = new Bundle();
                int tabId = viewPager.getCurrentItem();
                extras.putInt("tabId", tabId);
                extras.putString("account", MainActivity.accountNameList.get(tabId));
                extras.putStringArrayList("accountList", MainActivity.accountNameList);
                i.putExtras(extras);
                startActivityForResult(i, ACTIVITY_ACCOUNT);

            }
        });

        // A long press opens the same screen with category preset to "Income" and without the
        // account list extra.
        fab.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent i = new Intent(MainActivity.this, ExpenseNewTransaction.class);
                Bundle extras = new Bundle();
                int tabId =viewPager.getCurrentItem();
                extras.putInt("tabId", tabId);
                extras.putString("account", MainActivity.accountNameList.get(tabId));
                extras.putString("category", "Income");
                i.putExtras(extras);
                startActivityForResult(i, ACTIVITY_ACCOUNT);
                return true;
            }
        });
        // In the pro package both buttons get 16dp margins, converted to pixels for the current
        // screen density, at the outer bottom corners: right for fab and left for fabMileage.
        if ("com.garvador.pro".equals(getApplicationContext().getPackageName())) {
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            params1.setMargins(0, 0, marginLeft, marginTop);
            fab.setLayoutParams(params1);
            params1 = (CoordinatorLayout.LayoutParams) fabMileage.getLayoutParams();
            params1.setMargins(marginLeft, 0, 0, marginTop);
            fabMileage.setLayoutParams(params1);
        }
		try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int versionCode = pi.versionCode;
            SharedPreferences preferences = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
            // preferences and settings open the same MY_PORTFOLIO_TITLES file, so the versionCode
            // written in the listener is what this read sees on later launches.
            int savedVersionCode = settings.getInt(
                    "versionCode", -1);
            position = settings.getInt(
                    "LANGUAGE_ID", 7);
            // The notes dialog appears on first install (no saved code) or after an upgrade; once
            // onClickVersion stores the current versionCode, it stays hidden until versionCode
            // rises again.
            if (savedVersionCode == -1 || savedVersionCode < versionCode) {
                DialogInterface.OnClickListener onClickVersion = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("versionCode", versionCode);
                        editor.commit();
                    }
                };
                Dialog versionDialog = Util.createFileOpenDialog(
                        myApp,
                        null,
                        getResources().getString(R.string.alert),
                        -1,
                        "1. Backup your data in Google Drive or Dropbox from home page menu Settings/Google Drive or Sync with Dropbox. " +
                        "\n2. You can change the home page interface from Settings/Display. " +
                        "\n3. Go to Add Expense/Income page menu Set Default to customize the page. " +
                        "\n4. Please contact us at support@contact.example for any issue, help or suggestion.",
                        "OK", onClickVersion, null, null);
                versionDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GoogleAdViewUtil.GDPRnew(this, false);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // The up arrow set in onCreate acts as the drawer toggle.
            case android.R.id.home:
                //This is called when the Home (Up) button is pressed
                //in the Action Bar.
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
            // Opened with ACCOUNT_ID; any RESULT_OK from it rebuilds the tabs in onActivityResult.
            case R.id.account:
                Intent iAccount = new Intent(this, ExpenseAccountList.class);
                Bundle extras = new Bundle();
                int tabId = viewPager.getCurrentItem();
                extras.putInt("tabId", tabId);
                extras.putString("account", accountNameList.get(tabId));
                extras.putStringArrayList("accountList", MainActivity.accountNameList);
                iAccount.putExtras(extras);
                startActivityForResult(iAccount, ACCOUNT_ID);
                return true;
            case R.id.search:
                startActivityForResult(new Intent(myApp,
                        ExpenseSearch.class), ACTIVITY_ACCOUNT);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The screen-lock checks run first; the pager is hidden only while that check is pending.
		super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == Activity.RESULT_CANCELED && requestCode==SCREEN_LOCK) {
            finish();
        }
        if(Activity.RESULT_OK == resultCode && requestCode==SCREEN_LOCK) {
            findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
        }
        // Starts from the current page; an account named in the returned extras overrides it
        // below.
        int position = viewPager.getCurrentItem();

        String  accountName  = "";
        Bundle extras;
        if(intent != null) {
            extras = intent.getExtras();
            if(extras != null) {
                accountName = extras.getString("account");
            }
        }
        // The tab strip's scroll offset is saved because notifyDataSetChanged rebuilds the tabs,
        // and it is restored afterwards.
        int scrollX = tabs.getScrollX();
        int scrollY = tabs.getScrollY();
        excludeTransferFlag = ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO");

        if (Activity.RESULT_OK == resultCode) {
            try {
                // Also updates ExpenseManager.myAccountNames so that screen sees any accounts
                // added, renamed or removed in the child screen.
                ExpenseManager.myAccountNames = ExpenseUtil2.getValue(myApp,
                                                                      mDbAdapter,
                                                                      "MY_ACCOUNT_NAMES",
                                                                      "Personal Expense");
                String[] tempList = ExpenseManager.myAccountNames.split(",");
                accountNameList = new ArrayList<String>(Arrays.asList(tempList));

            // Same "All" rule as in onCreate, so positions stay consistent between launch and
            // refresh.
            if(accountNameList.size() > 1) {
                if("YES".equalsIgnoreCase(ExpenseUtil2.getValue(myApp, mDbAdapter,
                        "selectAllFirstTab", "NO"))) {
                    accountNameList.add(0, "All");
                } else {
                    accountNameList.add("All");
                }
            }
                // An account returned by the child screen overrides the current page, looked up in
                // the rebuilt list. indexOf gives -1 for a name no longer in the list, and ViewPager
                // clamps out-of-range items to the first or last page.
                if(accountName != null && !"".equals(accountName)) {
                    position = accountNameList.indexOf(accountName);
                }
                // With getItemPosition returning POSITION_NONE, this recreates every page from the
                // rebuilt list.
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
                tabs.scrollTo(scrollX, scrollY);

                // Tabs come back when a second account has been added, and hide again when only
                // one remains.
                if(accountNameList.size() <= 1) {
                    tabs.setVisibility(View.GONE);
                } else {
                    tabs.setVisibility(View.VISIBLE);
                }
            } catch(Exception ex) {
            }

        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open drawer is closed first, and the key press goes no further.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
                return false;
            }
            // The backup and alarm setup run on a worker thread before the exit choice.
            new BackupTask().execute(this);

			final SharedPreferences settings = getSharedPreferences(
					"MY_PORTFOLIO_TITLES", 0);
			// EXIT_PROMPT defaults to true, so the dialog shows unless it was turned off.
			if (settings.getBoolean("EXIT_PROMPT", true)) {
				exitDialog();
			} else {
				terminate();
			}

		}
		return false;
	}

    private void startReminderService() {
        try {
            // Cancelling before scheduling replaces any earlier alarm for the same PendingIntent,
            // so repeated calls keep a single schedule.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, ExpenseAlertsReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // ELAPSED_REALTIME alarms don't wake the device; the inexact repeat is every 7,200,000
            // ms (2 h), starting now.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 2 * 60 * 60 * 1000, pendingIntent);
            //check network status
            if(Util.isNetworkConnected(myApp))
            {
                // Cloud sync runs only while a network is connected, and the sync flag is cleared
                // after both services are called.
                DropboxActivity.syncWithDropbox(myApp);
                GoogleDriveApp.syncWithGoogleDrive(myApp);
                ExpenseUtil2.updateSyncFlag(myApp, false);
            }

            // Uses the same request code 0 as the alert intent but targets a different receiver,
            // so it is a separate PendingIntent.
            PendingIntent pendingIntentSync = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, ExpenseSyncReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManagerSync = (AlarmManager)this.getSystemService(ALARM_SERVICE);
            alarmManagerSync.cancel(pendingIntentSync);
            // The sync receiver is fired every 600,000 ms (10 min), starting now.
            alarmManagerSync.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10 * 60 * 1000, pendingIntentSync);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void terminate() {
        // The web server is stopped and its started flag reset before the activity finishes.
        WebserverActivity.stopAndroidWebServer();
        WebserverActivity.isStarted = false;
		finish();
	}

	private void exitDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
			builder.setTitle(R.string.prompt_exit_msg);
			// Shows the cached banner inside the prompt when onResume or an earlier cancel has
			// loaded one.
			if(view != null) {
			    builder.setView(view);
            }

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							terminate();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                            // After cancel, the free package loads a new banner into view for the
                            // next exit prompt.
                            if(!"com.garvador.pro".equals(getApplicationContext().getPackageName())) {
                                view = GoogleAdViewUtil.disPlayExitBannerAd((Activity) myApp);
                            }
						}
					});
			builder.show();
			
		} catch(Exception ex) {
			ex.printStackTrace();
			// If the dialog can't be built, the activity exits without asking.
			terminate();
		}
	}

    /**
     * Pages are built on demand from accountNameList by position, so the list must be rebuilt
     * before notifyDataSetChanged is called.
     */
    public class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Runs the ad helper each time a page fragment is created.
            GoogleAdViewUtil.getGoogleAdView((Activity)myApp);
            // Each fragment gets its own position and name, the full list and the current transfer
            // flag.
            return MainOverviewFragment.newInstance(position, accountNameList.get(position), accountNameList, excludeTransferFlag);

        }

        @Override
        public int getCount() {
            return accountNameList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions below the list size give the same index back. Example: position 1 of [All,
            // Home, Work] gives "Home".
            return accountNameList.get(position % accountNameList.size());
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as stale so notifyDataSetChanged rebuilds all fragments,
            // not just the ones that changed count.
            return POSITION_NONE;
        }
    }

    protected class BackupTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            // Saves the backup and reschedules both alarms away from the main thread.
            ExpenseUtilMediaStorage.saveBackup(MainActivity.this);
            startReminderService();
            return "";
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            // Runs on the main thread after the background work, checking repeating payments with
            // the activity's database adapter.
            ExpenseUtil.checkRepeatingPayment(myApp, mDbAdapter);
            super.onPostExecute(jsonResponse);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences(
                "MY_PORTFOLIO_TITLES", 0);
        // Loads the exit banner ahead of time in the free package only when the prompt is enabled
        // and nothing is cached yet.
        if (settings.getBoolean("EXIT_PROMPT", true)) {
            if(!"com.garvador.pro".equals(getApplicationContext().getPackageName()) && view == null) {
                view = GoogleAdViewUtil.disPlayExitBannerAd((Activity) myApp);
            }
        }
    }
}
