/*
 * Shows an HTML report from the "html" intent extra in a WebView and lets the user either e-mail
 * it as a PDF or send it to the system print service. The boolean "isPrint" extra decides which of
 * the two action-bar items appears. setupPage builds the on-screen WebView and records it in
 * webViewList, which createPdfFile walks to draw one PDF page per view. Printing does not reuse
 * that view: print loads the same html into a second WebView and starts the job only after that
 * page has finished loading.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CheckReportPdf extends AppCompatActivity {
	/**
	 * EMAIL_ID and PRINT_ID are the item ids onOptionsItemSelected switches on; SETTINGS_ID is the
	 * request code onActivityResult reacts to.
	 */
	private static final int EMAIL_ID = Menu.NONE;
	private static final int PRINT_ID = Menu.FIRST;
	private static final int SETTINGS_ID = Menu.FIRST + 1;

	/**
	 * Views rendered into the PDF, one page each in list order; setupPage replaces the list every
	 * time it runs.
	 */
	ArrayList<WebView> webViewList;
	WebView webView;
	private Context myApp = this;
	private String html = "";
	String emailBodyText = "";
	/**
	 * Holds the print WebView while its page loads; onPageFinished clears it once the job is
	 * queued.
	 */
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.MyLightTheme);
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

	    // Show the Up button in the action bar.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    setTitle("Preview");
	    setupPage();
	}

	private void setupPage() {
		setContentView(R.layout.report_pdf);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		webViewList = new ArrayList<WebView>();
		// The markup is kept in a field because print reloads the same string into its own
		// WebView.
		html = getIntent().getStringExtra("html");
		LinearLayout topLayout = (LinearLayout) this.findViewById(R.id.topLayout);
		//Main web view
		webView = new WebView(this);
		webView.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", "");
		webView.getSettings().setJavaScriptEnabled(true);
		topLayout.addView(webView);
		webViewList.add(webView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Only one action is offered: Print when the caller set "isPrint", otherwise E-Mail.
	    if(this.getIntent().getBooleanExtra("isPrint", false)) {
		    menu.add(0, PRINT_ID, 0, "Print").setIcon(R.drawable.ic_local_print).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    } else {
		    menu.add(0, EMAIL_ID, 0, "E-Mail").setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    return true;
	}

	/**
	 * Invoked when the user selects an item from the Menu.
	 * 
	 * @param item
	 *            the Menu entry which was selected
	 * @return true if the Menu item was legit (and we consumed it), false
	 *         otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EMAIL_ID:
			try {
				Thread thread = new Thread(){
					public void run(){
						Looper.prepare();
						Looper.myLooper().quit();
						Looper.loop();
					}
				};
				thread.start();				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The PDF is drawn, written and handed to the e-mail step on the calling thread before
			// this returns.
			createPdfFile(myApp);
			return true;
		case PRINT_ID:
			// This only starts loading the page; the print job is created later in onPageFinished.
			// Afterwards control falls through to return false.
			print();
			break;
		case android.R.id.home:
		    // app icon in action bar clicked; go home
		    onBackPressed();
		    return true;    
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// A SETTINGS_ID result with RESULT_OK rebuilds the layout and WebView from the intent's
		// html.
		case SETTINGS_ID:
			if(resultCode == RESULT_OK) {
				setupPage();			
			}
		}
	}

	/**
	 * Returns true once the file is written, even if Util.sendEmail then throws, because retVal is
	 * set before that call; an exception earlier is printed and leaves false. The PdfDocument is
	 * closed in every case.
	 */
	private boolean createPdfFile(Context myApp) {
		boolean retVal = false;
		PdfDocument document = new PdfDocument();
		try {
			// Open new file
			File filePath = new File(myApp.getExternalCacheDir().getPath() + "/cheque" + ".pdf");
			if(filePath.exists()) {
				filePath.delete();
			}
			File expenseDir = new File(myApp.getExternalCacheDir().getPath());
			if (!expenseDir.exists()) {
				expenseDir.mkdir();
			}
			for (int i = 0; i <  webViewList.size() ; i++ ) {
				View content = (View)webViewList.get(i);

				// 595 x 842 is A4 in PostScript points (1/72 inch), the unit PdfDocument page
				// sizes use; i becomes the page number.
				PageInfo.Builder page = new PageInfo.Builder(595, 842, i);
				// start a page
				PageInfo pageInfo = page.create();
				Page page1 = document.startPage(pageInfo);
				Canvas canvas = page1.getCanvas();
				// The view is drawn as currently laid out, so anything beyond the 595 x 842 page
				// area is lost.
				canvas.setDensity(160);

				// draw something on the page
				content.draw(canvas);

				// finish the page
				document.finishPage(page1);
			}
			// write the document content
			FileOutputStream out = new FileOutputStream(filePath);
			try {
				document.writeTo(out);
			} finally {
				out.close();
			}

			retVal = true;
			Util.sendEmail(myApp, getIntent().getStringExtra("title"), emailBodyText, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			document.close();
		}		
		return retVal;
	}
	
	/**
	 * A fresh WebView loads the html, and createWebPrintJob runs only in onPageFinished, once the
	 * page is fully loaded.
	 */
	private void print() {
		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewClient() {
			// Returning false lets this WebView load navigated URLs itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				createWebPrintJob(view);
				mWebView = null;
			}
		});
		mWebView.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", "");
	}

	/**
	 * Wraps the loaded WebView in the framework print adapter and queues a job named after the app
	 * plus " Document"; the default PrintAttributes leave paper and layout to the print dialog.
	 */
	private void createWebPrintJob(WebView webView) {

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		String jobName = getString(R.string.app_name) + " Document";
		printManager.print(jobName, printAdapter,
				new PrintAttributes.Builder().build());
	}
	
}
