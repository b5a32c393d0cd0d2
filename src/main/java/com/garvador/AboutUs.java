package com.garvador;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About the app, from the drawer. It is given nothing and gives nothing back: it shows the app's
 * name and its version from the package.
 */
public class AboutUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.about);
        setContentView(R.layout.about_us);
        ExpenseUtil2.setupInsets(this);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.aboutText)).setText(getString(R.string.app_name) + " " + version);
    }
}
