package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ExpenseManager.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ExpenseManager.class, launch.putExtra("account", "Cash")).setup().get();
    }

    @Test
    public void theLauncherOpensTheHomePageUnlessItIsTurnedOff() {
        Activity launcher = launch();
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Cash", home.getStringExtra("account"));
        assertTrue(launcher.isFinishing());

        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit()
                .putBoolean("HOMEPAGE", false).commit();
        launcher = launch();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    private static void spend(String account, String paymentMethod, String payee) {
        ExpenseDbAdapter db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        long now = System.currentTimeMillis();
        db.insert("expense_report", db.getContentValues(account, "12.50", "Food", "", paymentMethod, "", "",
                payee, "", "", "", "", "", "", "", now, now));
        db.close();
    }

    @Test
    public void theHomePageShowsTodaysTransactionAndTheDrawerOpensTheTools() {
        spend("Personal Expense", "Cash", "Cafe");

        Intent home = shadowOf(launch()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.50", ((TextView) main.findViewById(R.id.todayExpense)).getText().toString());
        ListView recent = main.findViewById(R.id.listviewMainPage);
        assertEquals("Cafe", ((Map<?, ?>) recent.getAdapter().getItem(0)).get("property"));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.tools, 0);
        Intent tools = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpenseTools.class.getName(), tools.getComponent().getClassName());
        assertEquals("Personal Expense", tools.getStringExtra("account"));
    }

    @Test
    public void mileageListsOnlyTheAccountsTrips() {
        spend("Car", "0.5/mi", "Trip");
        spend("Car", "Cash", "Fuel");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseMileageActivities.class)
                .putExtra("account", "Car");
        ListView trips = Robolectric.buildActivity(ExpenseMileageActivities.class, intent).setup().get()
                .findViewById(R.id.listview);
        assertEquals(1, trips.getAdapter().getCount());
        assertEquals("Trip", ((Map<?, ?>) trips.getAdapter().getItem(0)).get("property"));
    }
}
