package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {
    private ProxySelector saved;

    /** No network: every rate source is sent to a closed port on this machine. */
    @Before
    public void noNetwork() {
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restore() {
        ProxySelector.setDefault(saved);
    }

    @Test
    public void rateFallsBackToParityWithoutNetwork() {
        assertEquals("1", CurrencyUtil.getExchRate("USDEUR"));
    }

    @Test
    public void typedRateConvertsAndOkOpensTheEditor() {
        Intent in = new Intent().putExtra("fromWhere", "tools").putExtra("account", "Cash");
        CurrencyConverter activity = Robolectric.buildActivity(CurrencyConverter.class, in).setup().get();
        ((EditText) activity.findViewById(R.id.amountInput)).setText("1,000");
        ((EditText) activity.findViewById(R.id.exchRateInput)).setText("0.5");
        TextView result = activity.findViewById(R.id.converterResult);
        assertTrue(result.getText().toString(), result.getText().toString().contains("= 500 "));

        activity.findViewById(R.id.okButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpenseNewTransaction.class.getName(), next.getComponent().getClassName());
        assertEquals("500", next.getStringExtra("amount"));
        assertEquals("Cash", next.getStringExtra("account"));
    }
}
