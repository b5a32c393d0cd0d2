/*
 * Sends either a receipt image or a text message to a Gemini model together with the fixed
 * questions, then copies the line-by-line answers into form fields or a map. Both entry points
 * return at once; the reply arrives in a callback on the main executor. That callback shows the
 * reply in a confirmation dialog and applies the answers only when OK is pressed. Answers are
 * matched to questions by line position, so the order of texts decides which field gets which
 * line. resultText is static, and each successful reply from either method overwrites it.
 */
package com.garvador;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.ai.client.generativeai.GenerativeModel;
import com.google.ai.client.generativeai.java.GenerativeModelFutures;
import com.google.ai.client.generativeai.type.Content;
import com.google.ai.client.generativeai.type.CountTokensResponse;
import com.google.ai.client.generativeai.type.GenerateContentResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;
import java.util.concurrent.Executor;

public class GoogleAI {
	//Configure AI API here
	public static String apiKey = "YOUR_API_KEY";
	/**
	 * Shared by both methods and overwritten by each successful reply.
	 */
	static String resultText = "";
	/**
	 * Index order matters: 0 amount, 1 payee, 2 payment method, 3 date, 4 time. The receipt reader
	 * fills fields in this order, and parseMessage uses these strings as map keys.
	 */
	static String texts[] = new String[] {
		"What's the amount without currency symbol?",
		"What's the payee?",
		"What's the payment method?",
		"What's the date in the format of yyyy-MM-dd?",
		"What's the time?"
	};
	
	public static String readReciptImage(Context myApp, Bitmap inputBitmap, 
			EditText mAmount, AutoCompleteTextView mPayee,
			TextView mPaymentMethod,TextView mDateDisplay, TextView mTime) {
		// With no network connection, the method returns "" without showing a dialog or a message.
		if(!Util.isNetworkConnected(myApp)) return "";
		
		// The progress dialog is cancelable and is dismissed in both the success and the failure
		// callback.
		final ProgressDialog pd = ProgressDialog.show(myApp, null, 
				myApp.getResources().getString(R.string.read_receipt), true, true);
		
		// The prompt holds five questions in texts order, with the payee question replaced by a
		// store question at index 1, then "Answers Only", then the image.
		GenerativeModel gm = new GenerativeModel(
		        // specify the model name
		        "gemini-1.5-flash", apiKey
		);
		// Use Java-specific futures
		GenerativeModelFutures model = GenerativeModelFutures.from(gm);
		// Providing a prompt that contains image causes the request
		// to contain text and image data.
		Content content = new Content.Builder()
		        .addText(texts[0])
		        .addText("What's the store?")
		        .addText(texts[2])
		        .addText(texts[3])
		        .addText(texts[4])
		        .addText("Answers Only")
		        .addImage(inputBitmap)
		        .build();
		// Callbacks run on the main thread because they show dialogs and toasts and set views.
		Executor executor = ContextCompat.getMainExecutor(myApp);
		ListenableFuture<GenerateContentResponse> response = model.generateContent(content);
		Futures.addCallback(response, new FutureCallback<GenerateContentResponse>() {
		    @Override
		    public void onSuccess(GenerateContentResponse result) {
		        resultText = result.getText();
		        final String replyText = resultText;
		        
		        if (pd.isShowing()) {pd.dismiss();}
				
				DialogInterface.OnClickListener rebuildListener = new DialogInterface.OnClickListener() {
		     		 public void onClick(DialogInterface dialog, int which) {
		     			 // A reply with fewer than five lines fills nothing.
		     			 // Time is converted from "hh:mm a" to "HH:mm", for example "07:30 PM" to
		     			 // "19:30".
		     			 String[] receipt_texts = replyText.split("\\n");
		     			 if (receipt_texts.length < texts.length) {
		     				 Toast.makeText(myApp, R.string.error, Toast.LENGTH_LONG).show();
		     				 return;
		     			 }

		     			 // The amount goes through processAmountResultText, and the other lines
		     			 // through processResultText. The date is converted from yyyy-MM-dd to
		     			 // ExpenseManager.dateFormat.
		     			 mAmount.setText(processAmountResultText(receipt_texts[0]));
		     			 mPayee.setText(processResultText(receipt_texts[1]));
		     			 mPaymentMethod.setText(processResultText(receipt_texts[2]));
		     			 mDateDisplay.setText(ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", 
		     					ExpenseManager.dateFormat, processResultText(receipt_texts[3])));
		     			 mTime.setText(ExpenseUtil.ConvertDateFormats("hh:mm a","HH:mm", 
		     					processResultText(receipt_texts[4])));

		     		 }
		     		 
		     	 };
		        String ok = myApp.getResources().getString(R.string.ok);
				String cancelStr = myApp.getResources().getString(R.string.cancel);
				// Shows the trimmed raw reply. OK runs rebuildListener to fill the fields, and
				// Cancel has no listener.
				Util.createFileOpenDialog(myApp, 
						null , myApp.getResources().getString(R.string.poupulate_receipt_info), 
						android.R.drawable.ic_dialog_alert, resultText.trim(), 
						ok, rebuildListener, cancelStr, null ).show();
		        
		    }

		    @Override
		    public void onFailure(Throwable t) {
		    	// On failure the progress dialog closes and an error toast appears; no field is
		    	// changed.
		    	if (pd.isShowing()) {pd.dismiss();}
		    	Toast.makeText(myApp, R.string.error, Toast.LENGTH_LONG).show();
		        t.printStackTrace();
		    }
		}, executor);
		return resultText;
	}
	
	/**
	 * Sends the sentence followed by all five questions and "Just the answers". When the user
	 * confirms, the answers are written into map keyed by the question text.
	 */
	public static String parseMessage(Context myApp,String sentence,  Map<String, String> map) {
		GenerativeModel gm = new GenerativeModel(
		        // specify the model name
		        "gemini-pro", apiKey
		);
		// Use Java-specific futures
		GenerativeModelFutures model = GenerativeModelFutures.from(gm);
		com.google.ai.client.generativeai.type.Content.Builder builder = new Content.Builder();
		builder.setRole("user");
		builder.addText(sentence);
		
		for(int i=0;i<texts.length;i++) {
			builder.addText(texts[i]);
		}
		builder.addText("Just the answers");
		Content content = builder.build();
		
		Executor executor = ContextCompat.getMainExecutor(myApp);
		ListenableFuture<CountTokensResponse> tokenResponse = model.countTokens(content);

		Futures.addCallback(tokenResponse, new FutureCallback<CountTokensResponse>() {
		    @Override
		    public void onSuccess(CountTokensResponse resp) {
		        resp.getTotalTokens();
		    }

		    @Override
		    public void onFailure(Throwable t) {
		    	t.printStackTrace();
		    }
		}, executor);
		
		ListenableFuture<GenerateContentResponse> response = model.generateContent(content);
		Futures.addCallback(response, new FutureCallback<GenerateContentResponse>() {
		    @Override
		    public void onSuccess(GenerateContentResponse result) {
		        String inputText = result.getText();
		        resultText = inputText;
		        DialogInterface.OnClickListener rebuildListener = new DialogInterface.OnClickListener() {
		     		 public void onClick(DialogInterface dialog, int which) {
		     			 // Reply lines are matched to texts by index.
		     			 String[] receipt_texts = inputText.split("\\n");
		     			
		     			for(int i=0;i<texts.length;i++) {
		     				// Each index is handled in its own try. A missing line or an empty
		     				// answer throws, and that key is skipped. For example, a three-line
		     				// reply sets only the amount, payee and payment method keys.
		     				try {
		     				String key = texts[i];
		     				String value = processResultText(receipt_texts[i]);
		     				// A time answer that does not start with a digit is replaced by
		     				// "23:00".
		     				if(i ==4) {
		     					if(!Character.isDigit(value.charAt(0))) {
		     						value = "23:00";
		     					}
		     				}
		     				map.put(key, value);
		     				} catch (Exception e) {
		     					e.printStackTrace();
		     				}
		     				
		     			}

		     		 }
		     		 
		     	 };
		        String ok = myApp.getResources().getString(R.string.ok);
				String cancelStr = myApp.getResources().getString(R.string.cancel);
				// map is filled only when OK is pressed, which happens after parseMessage has
				// already returned.
				Util.createFileOpenDialog(myApp, 
						null , myApp.getResources().getString(R.string.poupulate_receipt_info), 
						android.R.drawable.ic_dialog_alert, resultText.trim(), 
						ok, rebuildListener, cancelStr, null ).show();
		        
		    }

		    @Override
		    public void onFailure(Throwable t) {
		    	t.printStackTrace();
		    }
		}, executor);
		return resultText;
	}
	
	 /**
	  * Trims, drops one leading "-", removes every apostrophe and trims again. For example, "-
	  * 'Cafe'" becomes "Cafe"; null gives "".
	  */
	 public static String processResultText(String string) {
		    if(string == null) {
		    	return "";
		    }

		    try {
		    	string = string.trim();
		    	if(string.startsWith("-"))
		    		string = string.replaceFirst("-", "");
			    string = string.replaceAll("'", "");
			    return string.trim();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    return string;
		  }
	 
	 /**
	  * Trims, drops one leading "-", then drops the first character if it is not a digit. For
	  * example, "-$12.50" becomes "12.50". An empty string throws on charAt, is caught, and comes
	  * back as "".
	  */
	 public static String processAmountResultText(String string) {
		    if(string == null) {
		    	return "";
		    }

		    try {
		    	string = string.trim();
		    	if(string.startsWith("-"))
		    		string = string.replaceFirst("-", "");
		    	if(!Character.isDigit(string.charAt(0))) {
		    		string = string.substring(1);
		    	}
			    return string.trim();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    return string;
		  }
}
