/*
 * Serves the note page: it renders a form, pre-filled when rowId names a note with status '0',
 * above an HTML list of all such notes, and it saves or deletes rows in expense_note, setting the
 * sync flag from each write's result. noteCount is shared static state: getNoteData stores the
 * number of notes it retrieved, and saveNote gives a new note the order noteCount + 1, so a new
 * note's order follows the count from the most recent list render. Titles and contents pass
 * through htmlText before they enter the markup.
 */
package com.garvador.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseUtil2;
import com.garvador.NoteList;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.Map;

public class NotePage {
	  public static int noteCount = 0;
	  
	  public static String getNoteInputPage(
				Context context, ExpenseDbAdapter db, Map<String, String> mapParas ){
		  
		 String str  = "";
		 try{
			 	
			  str = AndroidWebServer.getPage(context, "note.html");
			  
			  
			    String title = "";
			    String content = "";
			    if( ( mapParas.get("rowId") ) != null && !"".equals( mapParas.get("rowId") ) ){
			    	// Long.parseLong keeps the id numeric in the SQL text; a non-numeric rowId
			    	// throws, is caught below, and the tokens not yet replaced stay in the page.
			    	String where = "_id=" +
			    		Long.parseLong(mapParas.get("rowId")) + " and status='0'";

			    	ArrayList<Map<String, String>> notes = new ArrayList<Map<String,String>>();
			    	NoteList.retrieveNotes(db, 
							where, "note_order ASC", notes);
			    	
			    	if( !notes.isEmpty() ){
			    		Map<String, String> note = notes.get(0);
			    		title = htmlText(note.get("title"));
			    		content = htmlText(note.get("content"));
			    	
			    		// The id is written back only when a live note was found, so a submit for
			    		// a missing id carries an empty rowId and is saved as a new note.
			    		str = str.replaceAll("rowId_value", mapParas.get("rowId"));
			    	}else str = str.replaceAll("rowId_value", "" );
			    }else str = str.replaceAll("rowId_value", "" );
			    
			    
			    str = str.replace("note_title_default", title );
			    str = str.replace("note_content_default", content );
			    
				
			    //retrieve note list
			    str = str.replace("note_list", getNoteData(context, db, mapParas));
		  }catch(Exception e){
			  e.printStackTrace(); 
		  }
		  
		  return AndroidWebServerUtil.getLocale( context, str );
	  }
	  
	  public static String getNoteData(
				Context context, ExpenseDbAdapter db, Map<String, String> mapParas ){
			
			ArrayList<Map<String, String>> notes = new ArrayList<Map<String,String>>();
			
			// note_order*1 makes the database compare the order numerically, so "10" sorts after
			// "9" instead of after "1"; the count returned is kept in noteCount for saveNote.
			NotePage.noteCount = NoteList.retrieveNotes(db, 
					"status='0'", 
					"note_order*1 ASC", notes);
			
			StringBuffer sb = new StringBuffer();
		

			for (int i = 0; i < notes.size(); i++) {
				// i / 2 * 2 == i holds for even i, so rows alternate between #F0F0F0 and #FFFFFF
				// starting with the gray one.
				String rgb = i / 2 * 2 == i ? "#F0F0F0" : "#FFFFFF";
				

				Map<String, String> map = notes.get(i);
				
				String rowId = map.get("rowId");

				sb.append("<table  bgcolor=" + rgb + " cellpadding=5"
						+ " cellspacing=5 style=border-collapse:collapse;font-family:arial width=100%>"); 
				sb.append("<tr bgcolor=" + rgb + " align=center>");
				// The rowId token is replaced in the anchor text alone, before the title is
				// appended, so a title containing "rowId" is left as written.
				sb = Util.createColumn( sb, true,  "<a href='javascript:submitEditForm(rowId);'>".replace("rowId", rowId) + htmlText(map.get("title")) + "</a>", 2, "90%", "BLACK", "left");
				sb = Util.createColumn( sb, true,  ("<a href='javascript:submitDeleteForm(rowId);' >" + context.getString(R.string.delete) + "</a>").replace("rowId", rowId), 2, "10%", "BLACK", "right");
				sb.append("</tr>");
				

				sb.append("<tr>");
				sb = Util.createColumn( sb, false,  htmlText(map.get("content")), 2, "100%", "BLACK", "left");
				sb.append("</tr>");
				sb.append("</table>");
			}

			return sb.toString();
		}
	  
	  public static long saveNote( Context context, 
			  ExpenseDbAdapter db, Map <String, String> obs ){
		  Long noteId = -1L;
		  boolean sync = true;
		  
		 try {
			 	String title = obs.get("note_title");
			    String content = obs.get("note_content");
			    // A new note is ordered after the notes last listed, for example "5" when
			    // getNoteData last counted 4.
			    String order = NotePage.noteCount + 1 + "";
			    
			    String transactionId = "";
			    String tag = "";
			    String reminder = "";
			    String property = "";
			    
			    ArrayList<Map<String, String>> notes = null;
			    String rowId = "";
			    
			    // When editing, the note's transaction id, order, reminder, tag and property are
			    // kept; if no live note matches, notes.get(0) throws, the exception is caught, and
			    // -1 is returned with the sync flag untouched.
			    if( ( rowId = obs.get("rowId") ) != null && !"".equals( rowId ) ){
			    	notes = new ArrayList<Map<String,String>>();
			    	String where = "_id=" +
			    		Long.parseLong(obs.get("rowId")) + " and status='0'";

			    	NoteList.retrieveNotes(db, 
							where, "note_order ASC", notes);
			    	
			    	Map <String, String> note = notes.get(0);
			    	transactionId = Util.utlStr(note.get("transactionId"));
			    	order =Util.utlStr(note.get("order"));
			    	reminder = Util.utlStr(note.get("reminder"));
			    	tag = Util.utlStr(note.get("tag"));
			    	property = Util.utlStr(note.get("property"));
			    }
			    
			    if (!db.isDbOpen()) db.open();
				long updated = System.currentTimeMillis();
				
				// Status "0" is what the listing and edit queries filter on, so saved notes stay
				// visible.
				ContentValues vals = db.setNoteContentValues(title, content, order,
						 transactionId, tag, reminder, 
						 "0", property, updated);
				
				// An empty, missing or "-1" rowId inserts a new row; a failed insert returns -1
				// and clears the sync flag.
				if ( rowId == null || "".equals(rowId) || "-1".equals(rowId) ) {//insert new 
					noteId = db.insert("expense_note", vals);
					if( noteId == -1 ) sync = false;
				}else {
					noteId = Long.valueOf(rowId);
					// On update the sync flag takes the boolean result of db.update.
					sync = db.update( "expense_note", 
							noteId, vals);
				}
				
				ExpenseUtil2.updateSyncFlag(context, sync);
			} catch (Exception e) {
				e.printStackTrace();
			}
		 
		 return noteId;
	  }
	  
	  private static String htmlText(String s) {
		  // A null value passes through as null instead of being encoded.
		  return s == null ? null : TextUtils.htmlEncode(s);
	  }
	  
	  public static void deleteSelectedRow( Context context, 
			  ExpenseDbAdapter db, Map<String, String> obs ){
		  		if (!db.isDbOpen()) db.open();
		  		String _rowId = obs.get("rowId");
				if( _rowId!=null && !"".equals(_rowId) ) {
					int rowId = Util.convertStrToInt( _rowId ) ;
					// The sync flag takes the boolean result of the delete.
					boolean sync = db.delete( "expense_note", rowId );
					ExpenseUtil2.updateSyncFlag(context, sync);
					// rowId is removed after the delete, so any later read of rowId from this same
					// map finds none.
					obs.remove("rowId");
				}
	  }
}
