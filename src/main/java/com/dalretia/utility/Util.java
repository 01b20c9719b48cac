package com.dalretia.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.dalretia.ProtaApplication;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota_interaction.ProtaController;
import com.dalretia.web_controllers.ProtaHost;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();

    // Drawable names of the apps that have their own icon; any other app gets DEFAULT_APP_IMAGE.
    private static final String DEFAULT_APP_IMAGE = "app_icon_default";
    private static final Map<String, String> appImages = new HashMap<>();

    // Background colors of the apps that have their own color; any other app gets DEFAULT_APP_COLOR.
    private static final String DEFAULT_APP_COLOR = "#2b7bb9";
    private static final Map<String, String> appColors = new HashMap<>();

    private static final Map<String, String> niceAppNames = new HashMap<>();

    static {
        appImages.put("homescreen", "app_icon_homescreen");
        appImages.put("volumio", "app_icon_volumio");
        appImages.put("transmission", "app_icon_transmission");

        appColors.put("homescreen", "#3a4f9f");
        appColors.put("volumio", "#2fa56b");
        appColors.put("transmission", "#c0392b");
        appColors.put("grey", "#9e9e9e");

        niceAppNames.put("homescreen", "Home Screen");
    }

    //
    // Native API
    //

    /**
     * Calls the @Native method named methodName of target, with the uri when the method takes one.
     */
    public static Object executeMethod(Object target, String methodName, Uri uri) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(Native.class)) {
                continue;
            }

            try {
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == 0) {
                    return method.invoke(target);
                }
                if (paramTypes.length == 1 && paramTypes[0] == Uri.class) {
                    return method.invoke(target, uri);
                }
            } catch (Exception e) {
                Log.e(TAG, "executeMethod: " + methodName + " failed", e);
                return null;
            }
        }

        Log.e(TAG, "executeMethod: no @Native method " + methodName + " in " + target.getClass().getSimpleName());
        return null;
    }

    /**
     * A native api uri whose host is the method, e.g. prota://checkApMode?source=WebContainerActivity
     */
    public static Uri getUriForNativeEventApi(String method, String source) {
        return new Uri.Builder()
                .scheme("prota")
                .authority(method)
                .appendQueryParameter("source", source)
                .build();
    }

    //
    // Json
    //
    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    public static ContentValues getContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, json.optString(key));
            }
        }
        return values;
    }

    /**
     * @return 1 when obj is a map whose keys are all keyClass and values all valueClass,
     * 0 when it is a map holding other types, -1 when it is not a map.
     */
    public static int isObjectBelongToMapClassType(Object obj, Class<?> keyClass, Class<?> valueClass) {
        if (!(obj instanceof Map)) {
            return -1;
        }

        for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
            if (!keyClass.isInstance(entry.getKey()) || !valueClass.isInstance(entry.getValue())) {
                return 0;
            }
        }
        return 1;
    }

    //
    // Strings
    //
    public static String generateRandomStringWithLength(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static String encodeBase64String(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Decodes a base64 text; a text that is not the base64 form of a string (e.g. a plain ssid) is returned as it is.
     */
    public static String decodeBase64String(String base64Text) {
        try {
            String decoded = new String(Base64.decode(base64Text, Base64.NO_WRAP), "UTF-8");
            if (encodeBase64String(decoded).equals(base64Text)) {
                return decoded;
            }
        } catch (Exception e) {
            Log.d(TAG, "decodeBase64String: not base64: " + base64Text);
        }
        return base64Text;
    }

    public static String wifiIpAddress(int ipAddress) {
        // WifiInfo and DhcpInfo hold the address with its first byte lowest
        return String.format("%d.%d.%d.%d",
                ipAddress & 0xff,
                (ipAddress >> 8) & 0xff,
                (ipAddress >> 16) & 0xff,
                (ipAddress >> 24) & 0xff);
    }

    //
    // Prota apps
    //
    public static String getAppkeyFrom(String nodeId, String appName) {
        return nodeId + "/" + appName;
    }

    public static String getOpenAppUrlString(String nodeId, String appName) {
        return "prota://openApp?" + Constants.NODE_ID + "=" + nodeId + "&" + Constants.APP_NAME + "=" + appName;
    }

    /**
     * The app's url on its CAS host: https://<casHost>/<nodeId>/<appName>/<path>?ft=<token>&<extraQueries>
     */
    public static String getProtaCasUrlString(String nodeId, String appName, String fingerPrintToken, String path,
                                              Map<String, String> extraQueries) {
        String baseUrl = ProtaController.getSharedInstance().buildCasUrl(nodeId, appName);
        if (path != null) {
            baseUrl += path.startsWith("/") ? path.substring(1) : path;
        }

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        if (fingerPrintToken != null) {
            builder.appendQueryParameter(Constants.FINGERPRINT_TOKEN, fingerPrintToken);
        }
        if (extraQueries != null) {
            for (Map.Entry<String, String> query : extraQueries.entrySet()) {
                builder.appendQueryParameter(query.getKey(), query.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * The finger print token last received in an open-app link (UrlStatusBuilder keeps one token for all nodes).
     */
    public static String getFingerPrintToken(String nodeId) {
        return Storage.loadCustomObject(Constants.FINGERPRINT_TOKEN, String.class);
    }

    public static String getNiceAppName(String appName) {
        if (appName == null) {
            return "";
        }

        String niceName = niceAppNames.get(appName);
        if (niceName != null) {
            return niceName;
        }

        StringBuilder builder = new StringBuilder();
        for (String word : appName.split("[-_ ]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    public static String getImageNameForAppName(String appName) {
        String imageName = appImages.get(appName);
        return imageName != null ? imageName : DEFAULT_APP_IMAGE;
    }

    public static String getBackgroundColorForAppName(String appName) {
        String color = appColors.get(appName);
        return color != null ? color : DEFAULT_APP_COLOR;
    }

    //
    // Launch flags, kept in the preferences named after the package
    //
    private static SharedPreferences getLaunchPreferences() {
        Context context = ProtaApplication.getSharedInstance();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean hasAppLaunchedOnce() {
        return getLaunchPreferences().getBoolean(Constants.HAS_LAUNCHED_ONCE_KEY, false);
    }

    public static void setAppHasLaunchedOnce() {
        getLaunchPreferences().edit().putBoolean(Constants.HAS_LAUNCHED_ONCE_KEY, true).apply();
    }

    public static boolean hasLoadedProtaSpaceOnce() {
        return getLaunchPreferences().getBoolean(Constants.HAS_LOADED_PROTASPACE_ONCE_KEY, false);
    }

    public static void setLoadedProtaSpaceOnce(boolean hasLoaded) {
        getLaunchPreferences().edit().putBoolean(Constants.HAS_LOADED_PROTASPACE_ONCE_KEY, hasLoaded).apply();
    }

    //
    // Images
    //

    /**
     * Shows the resource in the image view, decoded at 1/factor of its size.
     */
    public static void setScaledImage(Context context, ImageView imageView, int resId, int factor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = factor;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (resId != 0) {
            // not a bitmap (e.g. a shape): show it as it is
            imageView.setImageResource(resId);
        }
    }

    public static GradientDrawable getDrawableGradient(int topColor, int bottomColor) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, bottomColor});
    }

    public static ColorMatrixColorFilter getGreyScaleFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }

    //
    // Url checks
    //
    public static class UrlChecker {

        /**
         * First-time-launch page of Prota Space: https://<prota space host>/ftl...
         * @param decode url-decode the url before checking it
         */
        public static boolean isFtl(String url, boolean decode) {
            URI uri = parse(url, decode);
            return uri != null
                    && isProtaSpaceHost(uri.getHost())
                    && uri.getPath() != null
                    && uri.getPath().startsWith("/ftl");
        }

        /**
         * The Prota's own page in the local network: http://<Constants.PROTA_LOCAL_HOST>...
         * @param decode url-decode the url before checking it
         */
        public static boolean isProtaLocal(String url, boolean decode) {
            URI uri = parse(url, decode);
            return uri != null && Constants.PROTA_LOCAL_HOST.equals(uri.getHost());
        }

        /**
         * A Prota app served through Prota Space: https://<prota space host>/<32 chars nodeId>/<appName>/...
         * @param decode url-decode the url before checking it
         */
        public static boolean isProtaAppCasPspaceUrl(String url, boolean decode) {
            URI uri = parse(url, decode);
            return uri != null
                    && isProtaSpaceHost(uri.getHost())
                    && uri.getPath() != null
                    && uri.getPath().matches("/[^/]{32}/[^/]+(/.*)?");
        }

        private static boolean isProtaSpaceHost(String host) {
            return host != null
                    && (host.equals(ProtaHost.getHost())
                    || host.equals(Constants.PROTA_HOST)
                    || host.equals(Constants.PROTA_HOST_PT)
                    || host.equals(Constants.PROTA_HOST_PS));
        }

        private static URI parse(String url, boolean decode) {
            if (url == null) {
                return null;
            }

            try {
                return new URI(decode ? URLDecoder.decode(url, "UTF-8") : url);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
