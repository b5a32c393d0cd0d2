package com.garvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.garvador.bestdeals.BestDeals;
import com.google.android.material.tabs.TabLayout;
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

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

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
}
