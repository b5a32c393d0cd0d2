package com.garvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.garvador.bestdeals.BestDeals;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dealsShowTheirDepartmentTabsAndAnEmptyListOffline() throws Exception {
        ProxySelector saved = ProxySelector.getDefault();
        // No network: every fetch goes to a closed port on this machine.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
            }
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            BestDeals deals = Robolectric.buildActivity(BestDeals.class).setup().get();
            TabLayout tabs = deals.findViewById(R.id.tabs);
            assertEquals(5, tabs.getTabCount());
            assertEquals("Promo Code", tabs.getTabAt(1).getText());
            RecyclerView list = deals.findViewById(R.id.my_recycler_view);
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.GONE, deals.findViewById(R.id.progressBar).getVisibility());
        } finally {
            ProxySelector.setDefault(saved);
        }
        assertArrayEquals(new String[] {"A", "B.c"}, StringArrayUtils.extractTitles(new String[] {"A.*x", "B.c"}, ".*"));
    }

    @Test
    public void chequeIsDrawnFromItsSettingsAndSavedAsAnImage() throws Exception {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "Cash_CHECK_SETTINGS",
                "Jane Roe|123456|021000021|1 Main St|Springfield|First Bank|4");
        Intent intent = new Intent(context, CheckDisplay.class).putExtra("account", "Cash").putExtra("amount", "1234.5")
                .putExtra("payee", "Acme").putExtra("referenceNumber", "501");
        CheckDisplay cheque = Robolectric.buildActivity(CheckDisplay.class, intent).setup().get();
        assertEquals("one thousand two hundred thirty-four and 50/100", text(cheque, R.id.dollarStr));
        assertEquals("A021000021A", text(cheque, R.id.routingNumber));
        assertEquals("2/210", text(cheque, R.id.fraction_form));
        assertEquals("First Bank", text(cheque, R.id.bankName));

        shadowOf(cheque).clickMenuItem(4);
        Intent create = shadowOf(cheque).getNextStartedActivityForResult().intent;
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith("cheque-"));
        File saved = new File(context.getCacheDir(), "cheque.jpg");
        shadowOf(cheque).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertTrue(saved.length() > 0);
    }
}
