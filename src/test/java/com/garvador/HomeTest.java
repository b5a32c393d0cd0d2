package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.google.android.material.navigation.NavigationView;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void theHomePageShowsTodaysTransactionAndTheDrawerOpensTheTools() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        db.open();
        long now = System.currentTimeMillis();
        db.insert("expense_report", db.getContentValues("Personal Expense", "12.50", "Food", "", "Cash", "", "",
                "Cafe", "", "", "", "", "", "", "", now, now));
        db.close();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ExpenseManager.class.getName(), launch.getComponent().getClassName());
        Intent home = shadowOf(Robolectric.buildActivity(ExpenseManager.class, launch).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.50", text(main, R.id.todayExpense));
        ListView recent = main.findViewById(R.id.listviewMainPage);
        assertEquals("Cafe", ((Map<?, ?>) recent.getAdapter().getItem(0)).get("property"));
        // A tap on the edge of the list's footer reaches its "More" text, not the row handler.
        View footer = recent.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        recent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, footer.getTop() + 1, 0));
        recent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, footer.getTop() + 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ExpenseAccountActivities.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.tools, 0);
        Intent tools = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpenseTools.class.getName(), tools.getComponent().getClassName());
        assertEquals("Personal Expense", tools.getStringExtra("account"));
    }
}
