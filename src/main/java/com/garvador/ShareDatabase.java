/*
 * Shows no layout: it copies the app's personal_finance.db into the cache dir, returns a content
 * URI for the copy as its activity result, and finishes right away. The URI comes from a
 * FileProvider under the package name plus ".fileprovider", and the result intent carries a read
 * grant for it. If copying or URI creation throws, no result is set, so the caller receives the
 * default RESULT_CANCELED.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class ShareDatabase extends AppCompatActivity {	
	private Context myApp = this;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);

		Intent intent = new Intent();
		// A placeholder type; setDataAndType below replaces it once the URI exists.
		intent.setType("*/*");
		// Lets the activity that receives this result read the content URI without holding storage
		// permission itself.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
		    String currentTime = Util.getCurrentTime("yyyy-MM-dd");
			File file = myApp.getDatabasePath("personal_finance.db");
			// Names have the form yyyy-MM-dd.db, so sharing twice on one day overwrites the same
			// copy. The copy stays in the app's private cache, out of other apps' reach.
			File cacheFile = new File(getCacheDir().getPath(), currentTime + ".db");
				
		    Util.copyFile(file, cacheFile);
			Uri uri = FileProvider.getUriForFile(myApp, myApp.getPackageName() + ".fileprovider", cacheFile);

			if (uri != null) {
				// Takes the MIME type from the FileProvider, based on the copy's .db name.
				intent.setDataAndType(uri, getContentResolver().getType(uri));
				setResult(RESULT_OK, intent);
			}
			else {
				intent.setDataAndType(null, "");
				setResult(RESULT_CANCELED, intent);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			this.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
