/*
 * Persists string key/value items and shortcut records in two private SharedPreferences files
 * named by STORAGE and SHORTCUT. It exposes them both as @Native handlers that take a request Uri
 * and as static helpers for native callers. Items are stored as plain strings, while each shortcut
 * is stored as a JSON object string under its ident by saveMap and read back field by field by
 * loadMap. Custom objects go through Util JSON conversion, each in its own preferences file named
 * after its key. reset clears both files and drops session cookies.
 */
package com.dalretia.nativeapi.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalretia.ProtaApplication;
import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Storage
 * setItem
 * getItem
 * hasItem
 * getAllItems
 * removeItem
 * removeAllItems
 * reset
 * addShortcut
 * removeShortcut
 * updateShortcut
 * listShortcut
 * resetShortcut
 */
public class Storage extends NativeComponent 
{    
	private static final String TAG = "Storage";	
	/**
	 * STORAGE and SHORTCUT name the two preferences files; every item and shortcut read or write
	 * below picks one of them, so renaming either leaves earlier data behind in the old file.
	 */
	public static final String STORAGE = "Storage";
	public static final String SHORTCUT = "Shortcut";
	
	/**
	 * Uses the application singleton rather than the component's ctx, so the static helpers can
	 * run without a component instance.
	 */
	static Context getCtx() {
		return ProtaApplication.getSharedInstance();
	}
	
    /**
     * addShortcut
     * @param myUri
     */
    @Native
    public void addShortcut(Uri myUri)     
    {    	
        // ident, name and description are all required. ident is also the preferences key, so
        // adding an existing ident overwrites that shortcut.
        String strIdent = myUri.getQueryParameter("ident");
        if (strIdent == null || strIdent.equals("")) {
        	errorSend(myUri, "Empty parameters");
        	return;
        }        
        String strName = myUri.getQueryParameter("name");
        if (strName == null || strName.equals("")) {
        	errorSend(myUri, "Empty parameters");
        	return;
        }        
        String strDescription = myUri.getQueryParameter("description");
        if (strDescription == null || strDescription.equals("")) {
        	errorSend(myUri, "Empty parameters");
        	return;
        }        

        HashMap<String, String> aMap = new HashMap<String, String>();
        aMap.put("ident", strIdent);
        aMap.put("name", strName);
        aMap.put("description", strDescription);
        
        saveMap(aMap, strIdent, SHORTCUT);
    
        messageSend(myUri, "Success");
    }
    
    /**
     * removeShortcut
     * @param myUri
     */
    @Native
    public void removeShortcut(Uri myUri)     
    {    

        // A missing ident returns with no reply, unlike the other handlers; removing an ident that
        // is not stored changes nothing.
        String strIdent = myUri.getQueryParameter("ident");
        if (strIdent == null || strIdent.equals("")) {
        	return;
        }        

    	SharedPreferences settings = getCtx().getSharedPreferences(SHORTCUT, Context.MODE_PRIVATE);
    	if (settings != null) {
            @SuppressWarnings("unchecked")
            HashMap<String,String> hm = (HashMap<String, String>) settings.getAll();

            hm.remove(strIdent);

    		SharedPreferences.Editor editor = settings.edit();
    		editor.remove(strIdent).apply();
    		editor.commit();
    	}
    }
    
    /**
     * updateShortcut
     * @param myUri
     */
    @Native
    public void updateShortcut(Uri myUri)     
    {    

        String strIdent = myUri.getQueryParameter("ident");
        if (strIdent == null || strIdent.equals("")) {
        	errorSend(myUri, "Empty parameters");
        	return;
        }        
        String strName = myUri.getQueryParameter("name");
        if (strName == null || strName.equals("")) {
        	errorSend(myUri, "Empty parameters");
        	return;
        }        
        // The shortcut must already exist. Only its name field is replaced; ident and description
        // come from the stored JSON.
        if (!hasMap(strIdent, SHORTCUT)) {
        	errorSend(myUri, " Parameter problems");
        	return;
        }
        // hasMap has already confirmed a stored value, so loadMap parses that JSON rather than
        // returning the default.
        HashMap<String, String> hm = loadMap(strIdent, "", SHORTCUT);
        hm.put("name", strName);
        saveMap(hm, strIdent, SHORTCUT);
        
        // The reply is the full updated record, not a status string.
        messageSend(myUri, hm);
    }    
    
    /**
     * resetShortcut
     * @param myUri
     */
    @Native
    public void resetShortcut(Uri myUri)     
    {
    	// Clears every shortcut with apply and sends no reply.
    	SharedPreferences settings = getCtx().getSharedPreferences(SHORTCUT, Context.MODE_PRIVATE);

    	settings.edit().clear().apply();        
    }

    /**
     * listShortcut
     * @param myUri
     */
    @Native
    public void listShortcut(Uri myUri)     
    {
    	// The reply is the raw map of ident to JSON string, so each value is a serialized shortcut
    	// the caller must parse itself.
    	SharedPreferences settings = getCtx().getSharedPreferences(SHORTCUT, Context.MODE_PRIVATE);
    
    	@SuppressWarnings("unchecked")
		HashMap<String,String> hm = (HashMap<String, String>) settings.getAll();

	    ArrayList<String> al = new ArrayList<String>();

	    Iterator<String> iter = hm.keySet().iterator();
	    while(iter.hasNext()){
	        String key = iter.next();
	        String value = hm.get(key);
	        al.add(value);
	    }

	    messageSend(myUri, hm);    
    }    

	/**
	 * setItem
	 * @param myUri
	 */
	@Native
	public void setItem(Uri myUri) {

		// Empty values are rejected, so this handler cannot set an item to the empty string; the
		// static setItem has no such check.
		String strKey = myUri.getQueryParameter("key");
		if (strKey == null || strKey.equals("")) {
			errorSend(myUri, "Empty parameters");
			return;
		}        
		String strValue = myUri.getQueryParameter("value");
		if (strValue == null || strValue.equals("")) {
			errorSend(myUri, "Empty parameters");
			return;
		}    	
		addStorageKeyValue(strKey, strValue)    ;
		messageSend(myUri, "Success");
	}
    
    
	/**
	 * getItem
	 * @param myUri
	 */
	@Native
	public void getItem(Uri myUri) {

		String strKey = myUri.getQueryParameter("key");
		if (strKey == null || strKey.equals("")) {
			errorSend(myUri, "Empty parameters");
			return;
		}    	
		// default is optional; when the key is absent, this value, possibly null, is what gets
		// sent.
		String strDefault = myUri.getQueryParameter("default");
		@SuppressWarnings("unchecked")
		HashMap<String, String> hm = (HashMap<String, String>)Storage.getStorageKeyValue(strKey, strDefault);	
	    messageSend(myUri, hm.get("value"));
	}    

      
	/**
	 * hasItem
	 * @param myUri
	 */
	@Native
	public void hasItem(Uri myUri) {

		String strKey = myUri.getQueryParameter("key");
		if (strKey == null || strKey.equals("")) {
			errorSend(myUri, "Empty parameters");
			return;
		}    	
	
		// An item counts as present when hasMap finds a non-null string stored under the key.
		Boolean bResult = hasMap(strKey, STORAGE);
		if (bResult) {
			messageSend(myUri, true);	
		} else {
			messageSend(myUri, false);
		}
	}
	
	/**
	 * removeAllItems
	 */
	@Native
	public void removeAllItems() 
	{
		// Clears only the item file and keeps shortcuts; no Uri is taken, so no reply is sent.
		SharedPreferences settings = getCtx().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
		settings.edit().clear().apply();
	}	
	
	/**
	 * getAllItems
	 * @param myUri
	 */
	@Native
	public void getAllItems(Uri myUri) 
	{    	
		// Each stored entry becomes a {key, value} object, so the caller gets a list rather than
		// one map; the order follows the map's iteration and is not fixed.
		SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
		
			   ArrayList<Object> all = new ArrayList<Object>();
		        
		        Map<String, Object> allMap =  (Map<String, Object>) pSharedPref.getAll();

		        for (Map.Entry<String, Object> entry:allMap.entrySet()) {
		        	HashMap<String, Object> returnMap = new HashMap<String, Object>();
		        	returnMap.put("key", entry.getKey());
		        	returnMap.put("value", entry.getValue());
		        	all.add(returnMap);
		        }
		        
				messageSend(myUri, all);
	}
	
	/**
	 * Static counterpart for native code; values are cast to strings, matching how
	 * addStorageKeyValue writes them.
	 */
	public static List<Map<String,String>> getAllItems() {
		SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
		
		   List<Map<String,String>> all = new ArrayList<Map<String,String>> ();
	        
	        Map<String, String> allMap =  (Map<String, String>) pSharedPref.getAll();

	        for (Map.Entry<String, String> entry:allMap.entrySet()) {
	        	Map<String,String> returnMap = new HashMap<String, String>();
	        	returnMap.put("key", entry.getKey());
	        	returnMap.put("value", entry.getValue());
	        	all.add(returnMap);
	        }
		return all;
	}
	
    /**
     * removeItem
     * @param myUri
     */
    @Native
    public void removeItem(Uri myUri) {    

    	// A missing key reaches removeItem as null; the reply is true only when the key existed
    	// and was removed.
    	String strKey = myUri.getQueryParameter("key"); 
    	boolean result = removeItem(strKey);
    	
    	messageSend(myUri, result);
    }
    
    /**
     * Checks existence first so the result says whether anything was removed; the removal itself
     * is applied in the background.
     */
    public static boolean removeItem(String strKey) {
    	boolean result = false;
        if ( Storage.hasItem(strKey) ) {
        	SharedPreferences pSharedPref =
    				getCtx().getApplicationContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = pSharedPref.edit();
    		editor.remove(strKey).apply();
    		result = true;
    	}
    	
    	return result;
    }    
    
    /**
     * reset
     */
    @Native
    public void reset(){

    	// Clears items and shortcuts, then removes session cookies from the WebView cookie store;
    	// persistent cookies are kept.
    	SharedPreferences settings = getCtx().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    	settings.edit().clear().apply();

		SharedPreferences settings2 = ctx.getSharedPreferences(SHORTCUT, Context.MODE_PRIVATE);
		settings2.edit().clear().apply();
	     
		 // sync flushes the cookie change to storage; cookie acceptance is switched on along the
		 // way.
		 CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ctx);
		 CookieManager cookieManager = CookieManager.getInstance();
		 cookieManager.setAcceptCookie(true);            
		 cookieManager.removeSessionCookie();
	     cookieSyncManager.sync();
    }    

	public static void setItem(String key, String value) {
		Storage.addStorageKeyValue(key, value);
	}

	/**
	 * Returns defaultValue when the key is absent, read from the map that getStorageKeyValue
	 * builds.
	 */
	public static String getItem(String key, String defaultValue) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> hm = (HashMap<String, String>)Storage.getStorageKeyValue(key, defaultValue);	
	    return hm.get("value");
	}
	
	public static boolean hasItem(String strKey) {
		return Storage.hasMap(strKey, STORAGE);
	}


    /**
     * addStorageKeyValue
     * @param key
     * @param value
     */
    private static void addStorageKeyValue(String key, String value)     {        
    	// apply updates the in-memory preferences at once and writes to disk in the background, so
    	// a following read in this process already sees the new value.
    	SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pSharedPref.edit();
		editor.putString(key, value);
        editor.apply();    	
    }

    /**
     * getStorageKeyValue
     * @param key
     * @param defaultValue
     * @return Map<String, Object>
     */
    private static Object getStorageKeyValue(String key, String defaultValue) {
    	// Wraps the result in a {key, value} map; callers cast it to HashMap and read only value.
    	SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
		String value = pSharedPref.getString(key, defaultValue);
		
	  	HashMap<String, Object> map = new HashMap<String, Object> ();
	      
	    map.put("key", key);
	    map.put("value", value);	      

    	return map;    	
    }

    /**
     * saveMap
     * @param inputMap
     * @param key
     * @param name
     */
    private static void saveMap(HashMap<String,String> inputMap, String key, String name){		
		// The map is stored as one JSON object string under key, e.g.
		// {"ident":"a","name":"b","description":"c"} stored at "a".
		SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		if (pSharedPref != null){
			JSONObject jsonObject = new JSONObject(inputMap);
			String jsonString = jsonObject.toString();			
			SharedPreferences.Editor editor = pSharedPref.edit();
			// The removal and the new string go through the same editor, and commit writes
			// synchronously, so the new JSON is on disk when saveMap returns.
			editor.remove(key).apply();
			editor.putString(key, jsonString);
			editor.commit();								
		}
	}

    /**
     * loadMap
     * @param strkey
     * @param strDefault
     * @param name
     * @return HashMap<String,String>
     */
	@SuppressWarnings("unchecked")
	private static HashMap<String,String> loadMap(String strkey, String strDefault, String name){
		// Returns the stored JSON's fields as a map. If the stored value equals strDefault,
		// including when the key is missing, the result is instead {strkey: strDefault}. A parse
		// error or a non-string field is logged and returns whatever fields were collected before
		// it.
		HashMap<String,String> outputMap = new HashMap<String,String>();
		SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		try{
		    if (pSharedPref != null){
		        String jsonString = pSharedPref.getString(strkey,strDefault);
		        if (strDefault.equals(jsonString)){
		        	outputMap.put(strkey, strDefault);	
		        }else{		              
		        	JSONObject jsonObject = new JSONObject(jsonString);
		        	Iterator<String> keysItr = jsonObject.keys();
	                while(keysItr.hasNext()) {
	                    String key = keysItr.next();
	                    String value = (String) jsonObject.get(key);
	                    outputMap.put(key, value);
	                }
		        }
		    }
		} catch(Exception e){
		    e.printStackTrace();
		}
		return outputMap;
	}
	
	/**
	 * hasMap
	 * @param key
	 * @param name
	 * @return Boolean
	 */
    private static Boolean hasMap(String key, String name)     {        
    	// True when the named file holds a non-null string at key; it serves both items and
    	// shortcuts.
    	SharedPreferences pSharedPref =
				getCtx().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		 Boolean bKey = false;
		 if (pSharedPref != null) { 
	         String value = pSharedPref.getString(key, null);
	         if (value == null) {
	        	 bKey = false;
	         } else {
	        	 bKey = true;
	         }
         }
		return bKey;
    }

	/**
	 * saveCustomObject
	 * @param objectKey
	 * @param object
	 */
	public static void saveCustomObject(String objectKey, Object object) {
		// Each object gets its own preferences file named after objectKey, holding one entry under
		// that same key; the JSON text comes from Util.toJson.
		Context ctx = ProtaApplication.getSharedInstance();
		SharedPreferences pSharedPref =
				ctx.getApplicationContext().getSharedPreferences(objectKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pSharedPref.edit();
		editor.putString(objectKey, Util.toJson(object));
		editor.apply();
	}	
	
	/**
	 * loadCustomObject
	 * @param objectKey
	 * @param outputClassObject
	 * @return Object
	 */
	public static <T> T loadCustomObject(String objectKey, Class<T> outputClassObject) {
		// Returns null when nothing was saved or when reading or conversion throws; the exception
		// is discarded.
		T o = null;
		try {
			SharedPreferences pSharedPref =
					getCtx().getApplicationContext().getSharedPreferences(objectKey, Context.MODE_PRIVATE);
			String value = pSharedPref.getString(objectKey, null);
			o = Util.fromJson(value, outputClassObject);
		} catch (Exception e) {

		}
		
		return o;
	}	
	
	/**
	 * deleteCustomObject
	 * @param objectKey
	 */
	public static void deleteCustomObject(String objectKey) {
		// Removes only the entry under objectKey; the per-key preferences file itself remains.
		Context ctx = ProtaApplication.getSharedInstance();
		SharedPreferences pSharedPref =
				ctx.getApplicationContext().getSharedPreferences(objectKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pSharedPref.edit();
		editor.remove(objectKey);
		editor.apply();
	}	
}
