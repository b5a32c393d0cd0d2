package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);

    private String resetPin(String answer, String pin, String confirm) {
        PinReset screen = Robolectric.buildActivity(PinReset.class).setup().get();
        ((EditText) screen.findViewById(R.id.securityAnswerEditText)).setText(answer);
        ((EditText) screen.findViewById(R.id.choosePinEditText)).setText(pin);
        ((EditText) screen.findViewById(R.id.confirmPinEditText)).setText(confirm);
        screen.findViewById(R.id.okButton).performClick();
        return prefs.getString("NEW_PIN", null);
    }

    @Test
    public void pinResetStoresTheEncodedPinOnlyForTheRightAnswerAndMatchingPins() {
        prefs.edit().putString("SECURITY_QUESTION", "Pet?").putString("SECURITY_ANSWER", "Rex").commit();
        assertNull(resetPin("Max", "1234", "1234"));
        assertNull(resetPin("Rex", "123", "123"));
        assertNull(resetPin("Rex", "1234", "1235"));
        assertEquals("MTIzNA==", resetPin(" rex ", "1234", "1234"));
    }

    @Test
    public void pinResetWithoutQuestionTakesTheWordReset() {
        assertNull(resetPin("Rex", "98765", "98765"));
        assertEquals("OTg3NjU=", resetPin("Reset", "98765", "98765"));
    }

    @Test
    public void shareDatabaseReturnsADatedCopyOfTheDatabase() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        db.open();
        db.close();
        Activity screen = Robolectric.buildActivity(ShareDatabase.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        String name = Util.getCurrentTime("yyyy-MM-dd") + ".db";
        assertEquals("content://com.garvador.fileprovider/cache/" + name, result.getData().toString());
        File copy = new File(context.getExternalCacheDir(), name);
        assertEquals(context.getDatabasePath("personal_finance.db").length(), copy.length());
        assertTrue(screen.isFinishing());
    }
}
