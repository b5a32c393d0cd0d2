/*
 * Shows a cheque built from intent extras and per-account settings, and lets the user sign, save,
 * share or print it. onCreate fills the cheque's views from the intent (date, amount, payee, memo,
 * reference number) and from a pipe-separated settings string stored for the account, then picks
 * the background layer. onActivityResult reapplies those settings when the settings screen
 * returns, and writes the rendered cheque to a document the user chose. The signature lives in one
 * file in the external cache directory: the DrawingView pad in signature() writes it, and onCreate
 * and the dialog's OK handler read it back. The save, email and print paths render topLayout with
 * getBitmapFromView, so the layout must already be measured when they run.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.pdf.PdfDocument;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;

public class CheckDisplay extends AppCompatActivity {
	/**
	 * Request code for the settings screen; its result is handled by the ACCOUNT_ID case in
	 * onActivityResult.
	 */
	private static final int ACCOUNT_ID = 0;
	/**
	 * The activity as a Context, used inside the anonymous listeners where this would refer to the
	 * listener.
	 */
	private Context myApp = this;
	
	private ExpenseDbAdapter mDbAdapter;
	TextView tvAccountOwner, tvAddress1, tvAddress2, tvAccountNumber, tvRoutingNumber, tvCheckNumber, tvCheckNumberBottom, tvBankName,tvFractionForm;
	LinearLayout topLayout;
	ImageView signatureImage;
	/**
	 * Index into CheckBackgroundList.checkBackgroundArr for the cheque background; 2 is used until
	 * stored settings supply one.
	 */
	int imageId = 2;
	/**
	 * Menu item ids; SAVE_ID doubles as the request code for the document picker launched by
	 * saveCheck.
	 */
	private final int SETTINGS_ID = 0;
	private final int EMAIL_ID = 1;
	private final int PRINT_ID = 2;
	private final int SIGNATURE_ID = 3;
	private final int SAVE_ID = 4;
	/**
	 * Signature pad in the dialog; stays null until signature() finds no stored file or Clear is
	 * pressed, and the OK handler saves only when it is set.
	 */
	DrawingView dv;
	/**
	 * Stroke paint read by DrawingView's onDraw and touch_up; signature() creates it right after
	 * each pad it adds.
	 */
	private Paint mPaint;
	
     @Override
	protected void onCreate(Bundle savedInstanceState){
    	 super.onCreate(savedInstanceState);
    	 // The theme is set before setContentView so the inflated layout picks it up.
    	 setTheme(R.style.MyLightTheme);
    	 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    	 setContentView(R.layout.check_display);
    	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	 // The same "account" extra also keys the stored cheque settings read below.
    	 this.setTitle(getIntent().getStringExtra("account"));
    	 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	 
    	 mDbAdapter = new ExpenseDbAdapter(this);
    	 
		 tvAccountOwner = (TextView) this.findViewById(R.id.accountOwner);
		 tvAddress1 = (TextView) this.findViewById(R.id.address1);
		 tvAddress2 = (TextView) this.findViewById(R.id.address2);
		 tvRoutingNumber = (TextView) this.findViewById(R.id.routingNumber);
		 tvAccountNumber = (TextView) this.findViewById(R.id.accountNumber);
		 tvCheckNumber = (TextView) this.findViewById(R.id.checkNumber);
		 tvCheckNumberBottom = (TextView) findViewById(R.id.checkNumberBottom);
		 tvBankName = (TextView) findViewById(R.id.bankName);
		 
		 // Font loaded from assets and applied only to the routing, account and bottom
		 // check-number lines.
		 Typeface myTypeFace= Typeface.createFromAsset(this.getAssets(),"micr-e13b.ttf");
		 tvRoutingNumber.setTypeface(myTypeFace);
		 tvAccountNumber.setTypeface(myTypeFace);
		 tvCheckNumberBottom.setTypeface(myTypeFace);
		 tvFractionForm =(TextView) this.findViewById(R.id.fraction_form);
		 topLayout = (LinearLayout) findViewById(R.id.topLayout);
		 TextView date = (TextView) this.findViewById(R.id.date);
		 TextView amount = (TextView) this.findViewById(R.id.amount);
		 TextView payee = (TextView) this.findViewById(R.id.payee);
		 TextView memo = (TextView) this.findViewById(R.id.memo);
		 TextView dollarStr = (TextView) this.findViewById(R.id.dollarStr);
		 
		 if (getIntent().getStringExtra("date") != null)
			 date.setText(getResources().getString(R.string.date) + ": " + getIntent().getStringExtra("date"));
		 amount.setText(getIntent().getStringExtra("amount"));
		 String amountStr = getIntent().getStringExtra("amount");
		 // The integer part has commas stripped before parseLong and is written in words; for a
		 // formatted "1,234.56" this gives 1234 in words plus " and 56/100", and with no
		 // fractional part the suffix is " and 00".
		 if (amountStr != null && !"".equals(amountStr))
		 {			
			 amountStr = ExpenseUtil.convertToCurrencyWithMinus(amountStr);
			 String[] amtArr = amountStr.split("\\.");
			 dollarStr.setText(CheckConvertNumberToEnglishWords.convert(Long.parseLong(amtArr[0].replaceAll(",", "")))  + " and " + (amtArr.length > 1 ? amtArr[1] + "/100" : "00"));
		 }
		 payee.setText(getIntent().getStringExtra("payee"));
		 memo.setText(getIntent().getStringExtra("description"));
		 this.tvCheckNumber.setText(getIntent().getStringExtra("referenceNumber"));
		 this.tvCheckNumberBottom.setText(getIntent().getStringExtra("referenceNumber"));
		 signatureImage = (ImageView) findViewById(R.id.signatureImage);
		 BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		 bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		 // decodeFile returns null when no signature file exists, which leaves the signature image
		 // empty.
		 Bitmap bitmap = BitmapFactory.decodeFile(this.getExternalCacheDir().getPath() + "/signature.jpg", bmOptions);
		 signatureImage.setImageBitmap(bitmap);
		 String accountName = getIntent().getStringExtra("account");
		 String checkStrData = ExpenseUtil2.getValue(myApp, mDbAdapter, accountName + "_CHECK_SETTINGS",null);
		 if (checkStrData != null && !"".equals(checkStrData))
		 {
			 String[] dataArr= checkStrData.split("\\|");
			 this.tvAccountOwner.setText(dataArr[0]);
			 // The account number gets a trailing "C" and the routing number is wrapped in "A",
			 // both drawn with the font set above.
			 this.tvAccountNumber.setText(dataArr[1] + "C");
			 this.tvRoutingNumber.setText("A" + dataArr[2] + "A");
			 tvFractionForm.setText(getFractionForm(dataArr[2]));
			 tvAddress1.setText(dataArr[3]);
			 tvAddress2.setText(dataArr[4]);
			 tvBankName.setText(dataArr[5]);
			 // 2 is passed to strToInt as the fallback background index.
			 imageId = ExpenseUtil2.strToInt(dataArr[6], 2);
		 }else
	     {
			// With no settings stored, OK on the alert opens CheckSettings for this account and
			// row, and Cancel only closes it; the result returns through onActivityResult under
			// ACCOUNT_ID.
			DialogInterface.OnClickListener noListener = null;
			noListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent newIntent = new Intent(CheckDisplay.this, CheckSettings.class);
						Bundle bundle = new Bundle();
						bundle.putString("account", getIntent().getStringExtra("account"));
						bundle.putString("rowId", getIntent().getStringExtra("rowId"));
						bundle.putString("fromWhere", "edit");
						newIntent.putExtras(bundle);
						startActivityForResult(newIntent, ACCOUNT_ID);
					}
				};
			 Util.createFileOpenDialog(this, null,
                     getResources().getString(R.string.alert),
                     android.R.drawable.ic_dialog_alert, 
                     getResources().getString(R.string.alert_account_info_missing),
                     getResources().getString(R.string.ok), noListener,
                     getResources().getString(R.string.cancel), null).show();	
         }
		 // The background is changed by replacing one layer of a LayerDrawable; imageId must be a
		 // valid index into checkBackgroundArr. This runs in both branches, so with no settings
		 // the default index is shown.
		 LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.check_shape_1);
	     ld.setDrawableByLayerId(R.id.backgroundDrawble, getResources().getDrawable(CheckBackgroundList.checkBackgroundArr[imageId]));
	     topLayout.setBackground(ld);
    }
     
    /**
     * Sends the rendered cheque bitmap to the system print UI, scaled to fit the page; any failure
     * is only logged.
     */
    private void printPdf() {
		  try {  
			  Bitmap bm = CheckDisplay.getBitmapFromView(topLayout);
			  PrintHelper photoPrinter = new PrintHelper(this);
			  photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			  photoPrinter.printBitmap("cheque" , bm);  
		  } catch (Exception e) {  
		   e.printStackTrace();  
		  }  
	 } 
    
    private void createPdf() {
	  	PdfDocument document = new PdfDocument();  
	  	try {
	  		// Output goes to report.pdf in the external cache, replacing any earlier file.
	  		File destinationFilePath = new File(this.getExternalCacheDir().getPath() + "/" + "report.pdf");
	  		if (destinationFilePath.exists())
	  			destinationFilePath.delete();
	  		File tmp = new File(this.getExternalCacheDir().getPath());
	  		if (!tmp.exists())
	  			tmp.mkdir();
	  		View mAreaToConvert = topLayout; 
	  		// One page of 590 by 780 points, numbered 0.
	  		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(590, 780, 0).create();
	  		PdfDocument.Page page = document.startPage(pageInfo);
	  		Canvas canvas = page.getCanvas();

	  		canvas.setDensity(160);

	        // Maps the view's width onto the page width, e.g. a 1180-pixel-wide layout is drawn at
	        // 0.5; the height uses the same factor.
	        float scale = (float) (590) / (float) mAreaToConvert.getWidth();
	        canvas.scale(scale, scale);

             mAreaToConvert.draw(canvas);

	  		document.finishPage(page);
  
	  		FileOutputStream newFileOutputStream = null;  
	  		newFileOutputStream = new FileOutputStream(destinationFilePath);  
	  		document.writeTo(newFileOutputStream);
	  	}catch (Exception e) {
	  		e.printStackTrace();
	  	}  
	}
     
	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         int tabIdCur = 0;
         if (data != null){
        	 Bundle bundle = data.getExtras();
        	 if (bundle != null)
        		 tabIdCur = bundle.getInt("tabId", 0);
        	 }
         switch(requestCode) { 
         case ACCOUNT_ID:
             // Stored settings are reloaded because the settings screen may have changed them; the
             // field layout matches onCreate.
             if (Activity.RESULT_OK == resultCode) 
             {
  			String accountName = getIntent().getStringExtra("account");
  			String checkStrData = ExpenseUtil2.getValue(myApp, mDbAdapter, accountName + "_CHECK_SETTINGS",null);
   			if (checkStrData != null && !"".equals(checkStrData))
  			{
  				 String[] dataArr= checkStrData.split("\\|");
  				 tvAccountOwner.setText(dataArr[0]);
  				 tvAccountNumber.setText(dataArr[1] + "C");
  				 tvRoutingNumber.setText("A" + dataArr[2] + "A");
  				 tvFractionForm.setText(getFractionForm(dataArr[2]));
  				 tvAddress1.setText(dataArr[3]);
  				 tvAddress2.setText(dataArr[4]);
  				 tvBankName.setText(dataArr[5]);
  				imageId = ExpenseUtil2.strToInt(dataArr[6],2);
  			}
   			 // When opened from account settings, intent extras override the stored owner,
   			 // addresses, routing and account numbers and background; the bank name keeps its
   			 // stored value.
   			 if ("account_settings".equalsIgnoreCase(getIntent().getStringExtra("fromWhere")))
   			 {
   				 tvAccountOwner.setText(getIntent().getStringExtra("accountOwner"));
   				 tvAddress1.setText(getIntent().getStringExtra("address1"));
   				 tvAddress2.setText(getIntent().getStringExtra("address2"));
   				 tvRoutingNumber.setText("A" + getIntent().getStringExtra("routingNumber") + "A");
   				 tvAccountNumber.setText(getIntent().getStringExtra("accountNumber") + "C");
   				 tvFractionForm.setText(getFractionForm(getIntent().getStringExtra("routingNumber")));
   				imageId = getIntent().getIntExtra("imageId", imageId);
   			 }
			  // The background is reapplied so a changed index from either source takes effect.
			  LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.check_shape_1);
		      ld.setDrawableByLayerId(R.id.backgroundDrawble, getResources().getDrawable(CheckBackgroundList.checkBackgroundArr[imageId]));
		      topLayout.setBackground(ld);
            }	
             // falls through to the save handling
         case SAVE_ID:
        	 // Reached for the picker result and by fall-through from a successful settings
        	 // result; it writes only when the returned intent carries a data Uri.
        	 if (Activity.RESULT_OK == resultCode) 
             {
        		 if (data != null) {
 					Uri uri = data.getData();
 	        			if (uri != null) {
 	        				try {
 	        					OutputStream out = getContentResolver().openOutputStream(uri);
 	        					if (out != null) {
 	        	 					// The cheque is rendered at this point, so it reflects any
 	        	 					// settings just applied above.
 	        	 					Bitmap bm = CheckDisplay.getBitmapFromView(topLayout);
 	        						 
 	        						// Written as JPEG at full quality, matching the document's
 	        						// type.
 	        						bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
 	        						Toast.makeText(myApp, R.string.save_success_msg, Toast.LENGTH_LONG).show();
 	        						out.close();
 	        					}
 	        				} catch (IOException e) {
 	        					e.printStackTrace();
 	        					// The I/O error text is shown to the user as well as logged.
 	        					Toast.makeText(myApp, e.toString(), Toast.LENGTH_LONG).show();
 	        				}
 	        			}
 	                }   
             }
        	 break;
   	  }
     }
	
	/**
	 * Builds the bank fraction from the first eight characters of the routing number, the second
	 * group of four over the first, with leading zeros dropped by parseInt. Example: "021000021"
	 * splits into "0210" and "0002", giving "2/210". Null, empty, shorter than eight characters or
	 * non-numeric input returns an empty string, the exception being logged.
	 */
	public static String getFractionForm(String routingNumber)
	{
		String str = "";
		if (routingNumber != null && !"".equals(routingNumber))
		{
			try
			{
				String str1 = routingNumber.substring(0,4);
				String str2 = routingNumber.substring(4,8);
				str = Integer.parseInt(str2) + "/" + Integer.parseInt(str1);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return str;
	}
	
	/**
	 * Prints a WebView's content through the system PrintManager, naming the job with the app name
	 * plus " Document".
	 */
	private void print(WebView webView) {
	    // Get a PrintManager instance
	    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

	    // Get a print adapter instance
	    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

	    // Create a print job with name and adapter instance
	    String jobName = getString(R.string.app_name) + " Document";
	    
	    PrintAttributes.Builder builder = new PrintAttributes.Builder();
	    // PrintAttributes margins are in mils, so this asks for at least 0.036 inch left and right
	    // and 0.072 inch top and bottom.
	    builder.setMinMargins(new PrintAttributes.Margins(36, 72, 36, 72));
	           
	    printManager.print(jobName, printAdapter, builder.build());    
	}
	
	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size: its background first, or
	 * white when it has none, then the view itself. The view must already be laid out, since a
	 * zero width or height makes createBitmap throw.
	 */
	public static Bitmap getBitmapFromView(View v) {
	    Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(returnedBitmap);
	    Drawable bgDrawable = v.getBackground();
	    if (bgDrawable != null) 
	        bgDrawable.draw(canvas);
	    else 
	    	canvas.drawColor(Color.WHITE);
	    v.draw(canvas);
	    return returnedBitmap;
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) { 
	  	 super.onCreateOptionsMenu(menu);
	      MenuItem item1 = menu.add(Menu.NONE, SIGNATURE_ID, Menu.NONE, R.string.signature);
	      item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	      MenuItem item2 = menu.add(Menu.NONE, SETTINGS_ID, Menu.NONE, R.string.settings);
	      item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	      MenuItem item3 = menu.add(Menu.NONE, EMAIL_ID, Menu.NONE, R.string.email_report);
	      item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	      MenuItem item4 = menu.add(Menu.NONE, PRINT_ID, Menu.NONE, R.string.print);
	      item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	      MenuItem item5 = menu.add(Menu.NONE, SAVE_ID, Menu.NONE, R.string.save);
	      item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	      return true;
	}
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Settings uses ACCOUNT_ID as its request code so onActivityResult reloads the cheque.
		// Email and Print both go through emailHtml, the flag choosing larger images and print
		// mode.
		switch (item.getItemId()) {
        case SETTINGS_ID:	

            Intent newIntent = new Intent(this, CheckSettings.class);
   			Bundle bundle = new Bundle();
   			bundle.putString("account", getIntent().getStringExtra("account"));
   			bundle.putBoolean("isCheck", true);
   			bundle.putString("fromWhere", "edit");
   			newIntent.putExtras(bundle);
   			startActivityForResult(newIntent, ACCOUNT_ID);
            return true;
        case EMAIL_ID:
        	emailHtml(false);
        	return true;
        case PRINT_ID:
        	emailHtml(true);
        	return true;
        case SIGNATURE_ID:
        	signature();
        	return true; 
        case SAVE_ID:
        	saveCheck();
            return true;
        // The up arrow enabled in onCreate acts as back.
        case android.R.id.home:
        	onBackPressed();
        	return true;
        }
	  	return false;

	 }  
	 
	 /**
	  * Signature pad. The stroke in progress is kept in mPath and drawn live; on finger-up it is
	  * painted into mBitmap, an offscreen bitmap the size of the view that onDraw repaints each
	  * frame. Strokes use the activity's mPaint.
	  */
	 public class DrawingView extends View {
		   private float mX, mY;
		   /**
		    * Minimum movement in pixels on either axis before a move event extends the stroke.
		    */
		   private static final float TOUCH_TOLERANCE = 4;
		   private Bitmap mBitmap;
		   public int width;
		   public  int height;
		   private Canvas mCanvas;
		   private Path mPath;
		   private Paint mBitmapPaint;
		   Context context;
		   private Paint circlePaint;
		   /**
		    * Ring of radius 30 that follows the finger while it moves and is cleared on finger-up.
		    */
		   private Path circlePath;
		   public DrawingView(Context c) {
		       super(c);
		       context=c;
		       mPath = new Path();
		       mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		       circlePaint = new Paint();
		       circlePath = new Path();
		       circlePaint.setAntiAlias(true);
		       circlePaint.setColor(Color.BLUE);
		       circlePaint.setStyle(Paint.Style.STROKE);
		       circlePaint.setStrokeJoin(Paint.Join.MITER);
		       circlePaint.setStrokeWidth(4f);
		       this.setDrawingCacheEnabled(true);
		   }

		   @Override
		   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		       super.onSizeChanged(w, h, oldw, oldh);
		       if (w>0 && h>0) 
		       {
		    	   width = w;
		    	   height =h;
		    	   mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		    	   mCanvas = new Canvas(mBitmap);
		       }
		   }

		   @Override
		   protected void onDraw(Canvas canvas) {
		       super.onDraw(canvas);
		       canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
		       canvas.drawPath( mPath,  mPaint);
		       canvas.drawPath( circlePath,  circlePaint);
		   }

		   private void touch_start(float x, float y) {
		       mPath.reset();
		       mPath.moveTo(x, y);
		       mX = x;
		       mY = y;
		   }

		   /**
		    * Moves under TOUCH_TOLERANCE on both axes are dropped; otherwise a curve runs to the
		    * midpoint of the previous and new points with the previous point as control, smoothing
		    * the line. From (10,10) a move to (13,12) is ignored, and a move to (16,10) adds a
		    * curve ending at (13,10).
		    */
		   private void touch_move(float x, float y) {
		       float dx = Math.abs(x - mX);
		       float dy = Math.abs(y - mY);
		       if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
		    	   mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
		           mX = x;
		           mY = y;

		           circlePath.reset();
		           circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		       }
		   }

		   /**
		    * Finishes the stroke at the last accepted point and commits it to the offscreen
		    * bitmap.
		    */
		   private void touch_up() {
		       mPath.lineTo(mX, mY);
		       
		       circlePath.reset();
		       // commit the path to our offscreen
		       mCanvas.drawPath(mPath,  mPaint);
		       // kill this so we don't double draw
		       mPath.reset();
		   }

		   @Override
		   public boolean onTouchEvent(MotionEvent event) {
		       float x = event.getX();
		       float y = event.getY();

		       switch (event.getAction()) {
		           case MotionEvent.ACTION_DOWN:
		               touch_start(x, y);
		               invalidate();
		               break;
		           case MotionEvent.ACTION_MOVE:
		               touch_move(x, y);
		               invalidate();
		               break;
		           case MotionEvent.ACTION_UP:
		               touch_up();
		               invalidate();
		               break;
		       }
		       // Returning true for every event keeps the MOVE and UP events of a gesture coming
		       // to the pad.
		       return true;
		   }
		   
		   /**
		    * Empties the pad by recreating its bitmap at the same size.
		    */
		   public void clearDrawing() {
			     setDrawingCacheEnabled(false);
			     // don't forget that one and the match below,
			     // or you just keep getting a duplicate when you save.
			     onSizeChanged(width, height, width, height);
			     invalidate();
			     setDrawingCacheEnabled(true);
		   }
		   
		   /**
		    * Writes the pad to signature.jpg in the external cache only when the drawing cache
		    * differs from an all-transparent bitmap of the same size and config, so a blank pad
		    * writes nothing. The data is PNG despite the name, and PNG ignores the quality
		    * argument. Failures are logged, and an opened stream is still flushed and closed.
		    */
		   public void saveDrawing() {
			     Bitmap bitmap = getDrawingCache();

			     if((bitmap!= null) && (!bitmap.sameAs(Bitmap.createBitmap(
			       bitmap.getWidth(),bitmap.getHeight(), bitmap.getConfig())))) 
			      if(bitmap.getHeight()>=1 && bitmap.getWidth()>=1)
			      {
				       OutputStream fileOutputStream = null;
				       bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight());
				       try {		     
				    	  // Any earlier file is removed before writing.
				    	  File destinationFilePath = new File(context.getExternalCacheDir().getPath() + "/" + "signature.jpg");
				    	  if (destinationFilePath.exists())
				    		  destinationFilePath.delete();
				    	  File tmp = new File(context.getExternalCacheDir().getPath());
				  		  if (!tmp.exists())
				  			tmp.mkdir();
		                  fileOutputStream = new FileOutputStream(destinationFilePath);
		                  int quality = 0;
				          bitmap.compress(Bitmap.CompressFormat.PNG, quality, fileOutputStream);
				       } catch (Exception e) {
				    	   e.printStackTrace();
				       }	     
				       if(fileOutputStream!=null) {
				       try {
				       fileOutputStream.flush();
				       fileOutputStream.close(); 	  
				       } catch (Exception localException) {}
				       }
			      }
		   }
	 }
	 
	 /**
	  * Opens the signature dialog. With no stored signature file it hosts a fresh DrawingView;
	  * otherwise it shows the stored image, and Clear is needed to draw a new one. OK refreshes
	  * the cheque's signature image from the file; Clear swaps in an empty pad and deletes the
	  * file.
	  */
	 private void signature()
	 {
	    AlertDialog dialog = null;
	    // This local topLayout shadows the field: it is the container from the inflated
	    // check_signature layout, not the cheque.
	    final LinearLayout topLayout = (LinearLayout) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.check_signature, null).findViewById(R.id.topLayout);
	    final ImageView mImage = new ImageView(this);
	    final File destinationFilePath = new File(this.getExternalCacheDir().getPath() + "/signature.jpg");
	    if(!destinationFilePath.exists())
	    {
		   topLayout.addView(dv = new DrawingView(this));
		   mPaint = new Paint();
		   mPaint.setAntiAlias(true);
		   mPaint.setDither(true);
		   mPaint.setColor(0xFF000000);
		   mPaint.setStyle(Paint.Style.STROKE);
		   mPaint.setStrokeJoin(Paint.Join.ROUND);
		   mPaint.setStrokeCap(Paint.Cap.ROUND);
		   mPaint.setStrokeWidth(16);
	    }else
	    {
	           BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			   bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			   Bitmap bitmap = BitmapFactory.decodeFile(this.getExternalCacheDir().getPath() + "/signature.jpg", bmOptions);
			   mImage.setImageBitmap(bitmap);
			   topLayout.addView(mImage);
	    }
		
	    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyLightTheme));  
      	alertDialog.setTitle(R.string.signature);
      	alertDialog.setView(topLayout);
      	alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int arg1) {
    			// With no drawing view, OK keeps the stored signature file. A pad left blank, as
    			// after Clear, deletes it, and a drawing replaces it.
    			if (dv !=null)
   			   {
   				   if (destinationFilePath.exists())
   					   destinationFilePath.delete();
  			      dv.saveDrawing();
   			   }
   			   // Reads the file back; a null bitmap, when nothing was saved, clears the cheque's
   			   // signature.
   			   BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    		   bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
   			   Bitmap bitmap = BitmapFactory.decodeFile(CheckDisplay.this.getExternalCacheDir().getPath() + "/signature.jpg", bmOptions);
   			   signatureImage.setImageBitmap(bitmap);
    		}
    	  });
      	// the real handler is attached to the button after show()
      	alertDialog.setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int arg1) {
    			
    		}
      	});
      	dialog = alertDialog.create();
 		dialog.show();
 		
 		// getButton returns the button only after show(); replacing its click listener this way
 		// keeps the dialog open when Clear is pressed.
 		Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
 		nbutton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
         	// An existing pad's views are removed and its bitmap cleared before the new pad is
         	// added.
         	if (dv != null)
         	{
         	   if (topLayout.getChildCount() > 0)
         	      topLayout.removeAllViewsInLayout();
         	   dv.clearDrawing();
         	}
         	// When the stored image was showing, dv is null, so mImage is only emptied and stays
         	// in the layout beside the new pad.
         	mImage.setImageDrawable(null);
         	dv = new DrawingView(myApp);
      	    topLayout.addView(dv);
   		    mPaint = new Paint();
   		    mPaint.setAntiAlias(true);
   		    mPaint.setDither(true);
   		    mPaint.setColor(0xFF000000);
   		    mPaint.setStyle(Paint.Style.STROKE);
   		    mPaint.setStrokeJoin(Paint.Join.ROUND);
   		    mPaint.setStrokeCap(Paint.Cap.ROUND);
   		    mPaint.setStrokeWidth(16);
         	// Deleting the file means OK with a blank pad leaves no signature.
         	if (destinationFilePath.exists())
         		destinationFilePath.delete();
             }
         });
	 }

     /**
      * Asks the system document picker for a place to create a JPEG; the chosen Uri returns to
      * onActivityResult under SAVE_ID, where the cheque is rendered and written.
      */
     private void saveCheck()
     {
  		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
  		intent.addCategory(Intent.CATEGORY_OPENABLE);
  		intent.setType("image/jpeg");
  		// The suggested name uses the cheque's "date" extra, parsed with ExpenseManager.dateFormat
  		// in Locale.US and reformatted as yyyy-MM-dd.
  		long date =  ExpenseUtil.convertDateStrTolongDefaultNow(getIntent().getStringExtra("date"),ExpenseManager.dateFormat,Locale.US);
  		String dateStr = ExpenseUtil.covertDateLongToStr(date, "yyyy-MM-dd");
  		
  		// A random 0–999 suffix gives names like "cheque-<date>-417.jpg", so repeated saves of one
  		// cheque suggest different names.
  		int rn = (new Random()).nextInt(1000);
  		
  	    intent.putExtra(Intent.EXTRA_TITLE,"cheque-" + dateStr + "-" +rn + ".jpg");
  	    startActivityForResult(intent, SAVE_ID);	
     }
     
     /**
      * Loads an image file, recompresses it as JPEG at quality 50 and returns it as a data: URI
      * for HTML; Base64.DEFAULT breaks the text into lines. Any failure returns an empty string,
      * leaving the img src empty.
      */
     public static String transferToCache(Context context, File file) 
 	 {
 	  String src = "";
 	  try {
 	   Uri uri = Uri.fromFile(file);
 	   Bitmap image;
 	   image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
 	   ByteArrayOutputStream baos = new ByteArrayOutputStream();  
 	         image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
 	         byte[] b = baos.toByteArray();      
 	         src = "data:image/jpeg;base64," 
 	             + Base64.encodeToString(b, Base64.DEFAULT); 
 	  } catch (Exception e) {
 		  e.printStackTrace();
 	  }
 	  return src;
 	 }
     
     private void emailHtml(boolean forPrint) {
	       try {  
	    	  StringBuffer ret = new StringBuffer("<html>").append("<br><br>");
	    	  if (!"print_blank_cheque".equalsIgnoreCase(getIntent().getStringExtra("fromWhere")))
	    	  {
	    		  // cheque.png is overwritten on each call.
	    		  File f = new File(this.getExternalCacheDir().getPath() + "/", "cheque" + ".png");
		          FileOutputStream fOut = new FileOutputStream(f);
		
			      Bitmap bm = CheckDisplay.getBitmapFromView(topLayout);
			      bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			      fOut.close();
			    
			      String temp = "<table width=100%><tr><td align=left><p><img HEIGHT='210px' WIDTH='450px' src='fileName'/></p></td></tr></table>";
			      String temp2 = null;
			      if (!forPrint)
			      {
			    	 temp2 = temp.replace("fileName", CheckDisplay.transferToCache(myApp, f));
			      }
			      else
			      {
			    	 // resize before embedding so the image data is left untouched
			    	 temp2 = temp.replace("210", "280").replace("450", "600");
			    	 temp2 = temp2.replace("fileName", CheckDisplay.transferToCache(myApp, f));
			      }
			      ret = ret.append(temp2);
	    	  }else
	    	  {
	    		// Copies default to 3; each copy's number is the reference number plus its index,
	    		// e.g. "500" with three copies gives 500, 501 and 502, with 1000 passed to
	    		// strToInt as the fallback. The views keep the last number after the loop.
	    		int count = getIntent().getIntExtra("chequePerPage", 3);
	    	    for(int i=0; i < count; i++)
	    		{
	    		   String curCheckNumber = getIntent().getStringExtra("referenceNumber");
	    		   tvCheckNumber.setText("" + (ExpenseUtil2.strToInt(curCheckNumber, 1000) +  i));
	    		   tvCheckNumberBottom.setText("" + (ExpenseUtil2.strToInt(curCheckNumber, 1000) +  i));
	    	       // Each copy gets its own file, cheque0.png, cheque1.png and so on, since the
	    	       // HTML refers to them by path instead of embedding them.
	    	       File f = new File(this.getExternalCacheDir().getPath() + "/", "cheque" + i+".png");
		           FileOutputStream fOut = new FileOutputStream(f);
			
				   Bitmap bm = CheckDisplay.getBitmapFromView(topLayout);
				   bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				   fOut.close();
				    
				   String temp = "<table width=100%><tr><td align=left><p><img HEIGHT='210px' WIDTH='450px' src='file://fileName'/></p></td></tr></table>";
				     
				   temp = temp.replace("fileName", f.getPath());	             
				      
				   if (forPrint)
				   {
				      temp = temp.replace("210", "280").replace("450", "600");
				   }
				      ret =  ret.append(temp);
	    		}
	    	  }
	    	  Bundle bundle = new Bundle();
	    	  bundle.putString("html", ret.toString());
	    	  bundle.putString("title", "Cheque");
	    	  bundle.putBoolean("isPrint", forPrint);
	    	  Intent in = new Intent(this, CheckReportPdf.class);
	    	  in.putExtras(bundle);
	    	  startActivity(in);
	    	} catch (Exception e) {  
	  	     e.printStackTrace();  
	  	}
	}  
    
}
