/*
 * Lists images from the device media store and returns their file paths and date-taken values, and
 * reads one listed image file to return its bytes as Base64. getPhotoList pages through a media
 * store query sorted by DATE_TAKEN, using start as a row offset and count as a page size.
 * getPhotoData reads a path only after isImageInMediaStore finds that exact path in the DATA
 * column. The photoList2 field is shared across calls: each getPhotoList call clears and refills
 * it before sending it.
 */
package com.dalretia.nativeapi.photo;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * getPhotoList[1]
 * getPhotoData[2]
 */
public class Photo extends NativeComponent {

	ArrayList<JSONObject> photoList = new ArrayList<JSONObject>();
    /**
     * Holds the page built by getPhotoList; it is cleared at the start of each call, so the list
     * sent reflects only the current request.
     */
    ArrayList<HashMap<String, String>> photoList2 = new ArrayList<HashMap<String, String>>();
	private String TAG = "Photo";

    /**
     * getPhotoList([object] param)
     * @param param
     */
    @Native
    public void getPhotoList(Uri param) {
        photoList.clear();
        photoList2.clear();

        // All three query parameters are required; any missing or empty one ends the call with an
        // error before any query runs.
        String strStart = param.getQueryParameter("start");
        if (strStart == null || strStart.equals("")) {
            errorSend(param, "Empty parameters");
            return;
        }
        String strCount = param.getQueryParameter("count");
        if (strCount == null || strCount.equals("")) {
            errorSend(param, "Empty parameters");
            return;
        }
        String strLatest = param.getQueryParameter("latest");
        if (strLatest == null || strLatest.equals("")) {
            errorSend(param, "Empty parameters");
            return;
        } 
        // A non-numeric start or count such as "abc" is rejected here; latest is not parsed as a
        // number.
        int nStart, nCount;
        try {
            nStart = Integer.parseInt(strStart);
            nCount = Integer.parseInt(strCount);
        } catch (NumberFormatException e) {
            errorSend(param, " Parameter problems");
            return;
        }
        
        String[] proj = {
	           MediaStore.Images.Media._ID,
        	   MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        	   MediaStore.Images.Media.DATE_TAKEN,
        	   MediaStore.Images.Media.DATA,
    	};
        
        
        // Only the exact string "true" gives newest-first order; any other value, e.g. "TRUE" or
        // "false", sorts oldest first.
        if (strLatest.equals("true")) {
        	strLatest = "DESC";        
        } else {
        	strLatest = "ASC";
        }
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
 
        // The selection leaves out rows with an empty DATE_TAKEN, and the sort clause ends in a
        // literal ASC or DESC token.
        Cursor cur = ctx.getContentResolver().query(
    		   images,
    	       proj, 
    	       MediaStore.Images.Media.DATE_TAKEN +" != ''",
    	       null,
    	       MediaStore.Images.Media.DATE_TAKEN +  " " + strLatest);
        
        Log.d(TAG, " query count=" + cur.getCount());
       
        // moveToPosition fails when start is negative or at or past the row count, so an
        // out-of-range start, or a count of zero or less, yields an empty list rather than an
        // error. Example: with 10 rows, start 8 and count 5 collect only rows 8 and 9, because
        // moveToNext runs out first.
        if ( nCount > 0 && cur.moveToPosition(nStart) ) {
        	int dateColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        	int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

        	do {
	            // DATE_TAKEN is read as a string, so the timestamp is sent as text.
	            String date = cur.getString(dateColumn);
	            String data = cur.getString(dataColumn);          	            
	            HashMap<String, String> hm = new HashMap<String, String>();
	        	hm.put("filepath", data);
	        	hm.put("timestamp", date);
	        	
	        	photoList2.add(hm);

        	} while (photoList2.size() < nCount && cur.moveToNext());
        }
        cur.close();
        
		// The list is sent even when it is empty.
		messageSend(param, photoList2);
    }    

    /**
     * getPhotoData([object] param)
     * @param param
     */

    @Native
    public void getPhotoData(Uri param) {

        String strFilepath = param.getQueryParameter("filepath");
        if (strFilepath.equals("")) {
            errorSend(param, "Empty parameters");
            return;
        }

        // The path must equal a DATA value in the media store exactly, so only files the media
        // store lists as images are read.
        if (!isImageInMediaStore(strFilepath)) {
            errorSend(param, " Parameter problems");
            return;
        }

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(strFilepath);
        } catch (FileNotFoundException e1) {
        	errorSend(param, " Parameter problems");
			e1.printStackTrace();
			return;
		}  
            
        // The whole file is copied into memory in 8 KB chunks, so memory use grows with the file
        // size, and the Base64 string adds about a third more.
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
    		while ((bytesRead = inputStream.read(buffer)) != -1) {
    		    output.write(buffer, 0, bytesRead);
    		}
		} catch (IOException e) {
			e.printStackTrace();
			errorSend(param, " Parameter problems");
			return;
		} finally {
			// The stream is closed after both a successful read and a read failure; a failure
			// while closing is only logged.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        // NO_WRAP keeps the Base64 output on a single line with no line breaks.
        String encodedString = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);        

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("data", encodedString);
    	messageSend(param, hm);
    }

    /**
     * Looks up the exact path in the DATA column. It returns true if at least one row matches and
     * false on no match or a null cursor. The cursor is closed in finally, so it is released even
     * when moveToFirst throws.
     */
    private boolean isImageInMediaStore(String filepath) {
        Cursor cur = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + " = ?",
                new String[] { filepath },
                null);
        if (cur == null) {
            return false;
        }
        try {
            return cur.moveToFirst();
        } finally {
            cur.close();
        }
    }
    
}
