package com.dalretia.nativeapi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalretia.AppTestBase;
import com.dalretia.nativeapi.location.Location;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Constants;
import com.dalretia.web_controllers.PWebView;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.dalretia.web_controllers.custom_view.PProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the page calls the app through prota:// urls and reads the javascript: answers. */
public class NativeApiTest extends AppTestBase {

    /**
     * The Robolectric application, whose system services and shadows the tests prepare and
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAnswersItsInfoAndOpensTheWifiSettings() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        // Build values are set before launch so the app sees them when it answers.
        launch();

        JsonObject info = response("prota://getDeviceInfo?__reqId=1").getAsJsonObject();
        assertEquals("SM-G960F", info.get("name").getAsString());
        // The model answer is the manufacturer with its first letter capitalised, then the model;
        // name is the model alone.
        assertEquals("Samsung SM-G960F", info.get("model").getAsString());
        assertEquals(Build.VERSION.RELEASE, info.get("version").getAsString());
        assertEquals("android", info.get("platform").getAsString());
        assertEquals("1.2.0", info.get("appVersion").getAsString());
        // uuid and msgToken must match what the app has stored under those keys.
        assertEquals(Storage.loadCustomObject(Constants.DEVICE_UUID, String.class), info.get("uuid").getAsString());
        assertEquals(Storage.loadCustomObject(Constants.KEY_MESSAGE_TOKEN, String.class), info.get("msgToken").getAsString());

        send("prota://openSettings?__reqId=2");
        // openSettings is checked by its effect, the started Wi-Fi settings activity, not by an
        // answer.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // BLE support is answered as 0 in this environment.
        assertEquals(0, response("prota://isBleSupported?__reqId=3").getAsInt());
    }

    @Test
    public void storageKeepsItemsAndShortcuts() {
        launch();

        // setItem answers the string Success rather than a boolean.
        assertEquals("Success", response("prota://setItem?key=color&value=blue&__reqId=1").getAsString());
        assertEquals("blue", response("prota://getItem?key=color&__reqId=2").getAsString());
        // A key that is not stored answers the given default.
        assertEquals("red", response("prota://getItem?key=shape&default=red&__reqId=3").getAsString());
        assertTrue(response("prota://hasItem?key=color&__reqId=4").getAsBoolean());
        // getAllItems answers an array of key/value objects.
        assertTrue(response("prota://getAllItems?__reqId=5").getAsJsonArray().contains(
                new JsonParser().parse("{\"key\":\"color\",\"value\":\"blue\"}")));
        assertTrue(response("prota://removeItem?key=color&__reqId=6").getAsBoolean());
        assertFalse(response("prota://hasItem?key=color&__reqId=7").getAsBoolean());
        response("prota://setItem?key=size&value=9&__reqId=8");
        // removeAllItems is sent without reading an answer; the empty list afterwards is the
        // check.
        send("prota://removeAllItems?__reqId=9");
        assertEquals(0, response("prota://getAllItems?__reqId=10").getAsJsonArray().size());

        assertEquals("Success", response("prota://addShortcut?ident=s1&name=Lamp&description=Desk&__reqId=11").getAsString());
        // updateShortcut changes only the fields given: name becomes Light while description keeps
        // Desk.
        JsonObject updated = response("prota://updateShortcut?ident=s1&name=Light&__reqId=12").getAsJsonObject();
        assertEquals("Light", updated.get("name").getAsString());
        assertEquals("Desk", updated.get("description").getAsString());
        JsonObject shortcuts = response("prota://listShortcut?__reqId=13").getAsJsonObject();
        // listShortcut maps each ident to a JSON string, so the entry must be parsed a second
        // time.
        assertEquals("Light", new JsonParser().parse(shortcuts.get("s1").getAsString()).getAsJsonObject().get("name").getAsString());
        send("prota://removeShortcut?ident=s1&__reqId=14");
        assertEquals(0, response("prota://listShortcut?__reqId=15").getAsJsonObject().size());
        response("prota://addShortcut?ident=s2&name=Fan&description=Hall&__reqId=16");
        send("prota://resetShortcut?__reqId=17");
        assertEquals(0, response("prota://listShortcut?__reqId=18").getAsJsonObject().size());

        response("prota://setItem?key=color&value=green&__reqId=19");
        response("prota://addShortcut?ident=s3&name=Tv&description=Den&__reqId=20");
        // reset clears both the stored items and the shortcuts.
        send("prota://reset?__reqId=21");
        assertEquals(0, response("prota://getAllItems?__reqId=22").getAsJsonArray().size());
        assertEquals(0, response("prota://listShortcut?__reqId=23").getAsJsonObject().size());
    }

    @Test
    public void networkAnswersWifiStateConnectionsEventsAndTheProtaId() throws Exception {
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("Home WiFi");
        shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.0.23"));
        // The connection is set before launch; getConnectionInfo then answers its address and
        // SSID.
        shadowOf(wifiManager()).setConnectionInfo(connection);
        launch();

        assertTrue(response("prota://isWifiEnabled?__reqId=1").getAsBoolean());
        assertEquals("TURNED_OFF_WIFI", response("prota://turnOffWifi?__reqId=2").getAsString());
        assertFalse(response("prota://isWifiEnabled?__reqId=3").getAsBoolean());
        // With Wi-Fi off, scan answers the WIFI_DOWN error, so Wi-Fi is turned back on before the
        // connects below.
        assertEquals("WIFI_DOWN", error("prota://scan?__reqId=4"));
        assertEquals("TURNED_ON_WIFI", response("prota://turnOnWifi?__reqId=5").getAsString());

        JsonObject info = response("prota://getConnectionInfo?__reqId=6").getAsJsonObject();
        assertEquals("192.168.0.23", info.get("ip").getAsString());
        // The SSID comes back with the quotes the platform puts around it.
        assertEquals("\"Home WiFi\"", info.get("ssid").getAsString());

        // connectWifi answers once the platform reports the chosen network connected
        send("prota://connectWifi?ssid=Cafe%20Guest&encryptionType=false&__reqId=7");
        // connectWifi adds a configuration with the quoted SSID and enables that network id, but
        // does not answer yet.
        WifiConfiguration added = wifiManager().getConfiguredNetworks().get(0);
        assertEquals("\"Cafe Guest\"", added.SSID);
        assertEquals(added.networkId, (int) shadowOf(wifiManager()).getLastEnabledNetwork().first);
        // The broadcast names the same quoted SSID; only then does request 7 get its answer.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectedWifi("\"Cafe Guest\"")));
        JsonObject connected = awaitAnswer("connectWifi", 7);
        assertTrue(connected.get("response").getAsBoolean());
        assertTrue(response("prota://disconnectWifi?__reqId=8").getAsBoolean());

        // a second connect within the first one's timeout is answered by its own outcome only
        send("prota://connectWifi?ssid=Cafe%20Guest&encryptionType=false&__reqId=20");
        // Six seconds of main-looper time pass between the two connects, and again before the
        // broadcast for Office.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        send("prota://connectWifi?ssid=Office&encryptionType=false&__reqId=21");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectedWifi("\"Office\"")));
        // The broadcast for Office must produce a true answer under request 21.
        assertTrue(awaitAnswer("connectWifi", 21).get("response").getAsBoolean());

        // a registered event is answered under its request when the platform reports the change
        send("prota://registerWifiOn?__reqId=9");
        // The active network is set to Wi-Fi before the connectivity broadcast, and the registered
        // event answers under request 9.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connectedWifi("\"Home WiFi\""));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        JsonObject wifiOn = awaitAnswer("registerWifiOn", 9);
        assertEquals("Wifi is on", wifiOn.get("response").getAsString());

        // Without the device, getProtaId answers an error; once the stub is present, it answers
        // the id.
        assertEquals("Failed to get prota id", error("prota://getProtaId?__reqId=10"));
        Stubs.device().setPresent(true);
        assertEquals("prota!0123456789abcdef0123456789abcdef", response("prota://getProtaId?__reqId=11").getAsString());
    }

    @Test
    public void locationAnswersFixesWithTheHeadingAndStopsWatching() {
        // Location needs the fine location permission, both sensors for the heading, and an
        // enabled GPS provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();

        // lying flat, magnetic north to the left: the phone faces east
        send("prota://getCurrentPosition?options=" + encode("{\"timeout\":\"10000\"}") + "&__reqId=1");
        // The readings and the fix come after the request and are answered under request 1.
        deviceSenses(sensors, 37.5665, 126.978);
        JsonObject position = awaitAnswer("getCurrentPosition", 1).getAsJsonObject("response");
        assertEquals("37.5665", position.get("latitude").getAsString());
        assertEquals("126.978", position.get("longitude").getAsString());
        // With gravity along z and the field's horizontal part along negative x, the heading comes
        // out as 90 degrees.
        assertEquals("90", position.get("heading").getAsString());
        // The fix's accuracy of 12 is answered as the string 12.0.
        assertEquals("12.0", position.get("accuracy").getAsString());

        send("prota://watchPosition?callback=onMove&options=" + encode("{\"timeout\":\"10000\"}") + "&__reqId=2");
        deviceSenses(sensors, 35.1796, 129.0756);
        // A watch answers every fix under its own request id, so a later fix is awaited under 2
        // again.
        assertEquals("35.1796", awaitAnswer("watchPosition", 2).getAsJsonObject("response").get("latitude").getAsString());
        response("prota://isWifiEnabled?__reqId=9"); // the page's last answer is no longer the watch's
        // Advances the main looper by one second before the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deviceSenses(sensors, 35.18, 129.08);
        assertEquals("35.18", awaitAnswer("watchPosition", 2).getAsJsonObject("response").get("latitude").getAsString());
        // stopWatching names the callback given to watchPosition; afterwards no Location listener
        // is left on the sensor manager.
        assertTrue(response("prota://stopWatching?callback=onMove&__reqId=3").getAsBoolean());
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            assertFalse(listener instanceof Location);
        }

        // With a 50 ms timeout and no fix sent, the request answers the Timeout error.
        assertEquals("Timeout", error("prota://getCurrentPosition?options=" + encode("{\"timeout\":\"50\"}") + "&__reqId=4"));
        // Options without a timeout answer the parameter error, leading space included.
        assertEquals(" Parameter problems", error("prota://watchPosition?callback=onMove&options=" + encode("{}") + "&__reqId=5"));
    }

    @Test
    public void photoListsTheMediaStoreImagesAndReadsOne() throws Exception {
        // Registers FakeMediaStore under the MediaStore authority, so the app's image queries read
        // its table.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        File older = photo("older.jpg", "first photo", 1500000000000L);
        File newer = photo("newer.jpg", "second photo", 1600000000000L);
        launch();

        // latest=true orders by date taken, newest first; the timestamp is answered as a string.
        JsonArray latestFirst = response("prota://getPhotoList?start=0&count=10&latest=true&__reqId=1").getAsJsonArray();
        assertEquals(2, latestFirst.size());
        assertEquals(newer.getPath(), latestFirst.get(0).getAsJsonObject().get("filepath").getAsString());
        assertEquals("1600000000000", latestFirst.get(0).getAsJsonObject().get("timestamp").getAsString());
        JsonArray oldestFirst = response("prota://getPhotoList?start=0&count=10&latest=false&__reqId=2").getAsJsonArray();
        assertEquals(older.getPath(), oldestFirst.get(0).getAsJsonObject().get("filepath").getAsString());
        // start skips rows and count caps them: start 1 and count 1, newest first, leave only the
        // older photo.
        JsonArray secondPage = response("prota://getPhotoList?start=1&count=1&latest=true&__reqId=5").getAsJsonArray();
        assertEquals(1, secondPage.size());
        assertEquals(older.getPath(), secondPage.get(0).getAsJsonObject().get("filepath").getAsString());

        JsonObject data = response("prota://getPhotoData?filepath=" + encode(older.getPath()) + "&__reqId=3").getAsJsonObject();
        // getPhotoData answers the file's bytes in base64.
        assertEquals("first photo", new String(Base64.decode(data.get("data").getAsString(), Base64.DEFAULT), StandardCharsets.UTF_8));
        // A path that is not in the media store answers the parameter error.
        assertEquals(" Parameter problems", error("prota://getPhotoData?filepath=" + encode("/etc/hostname") + "&__reqId=4"));
    }

    @Test
    public void notificationAlarmPostsTheNotificationAndStopCancelsIt() throws Exception {
        launch();
        // One minute ahead, so the alarm lies in the future.
        long at = System.currentTimeMillis() + 60000;

        send("prota://notify?ident=7&title=Reminder&text=" + encode("Water the plants")
                + "&options=" + encode("{\"every\":\"day\",\"at\":\"" + at + "\",\"badge\":\"1\"}") + "&__reqId=1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // notify schedules exactly one repeating alarm at the given time; every=day becomes a
        // one-day interval.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Firing the alarm posts the notification with the ident as its id, and tapping it opens
        // WebContainerControllerActivity.
        alarms.fireAlarm(alarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the notification", () -> shadowOf(notifications).getNotification(7) != null);
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Reminder", shadowOf(posted).getContentTitle().toString());
        assertEquals("Water the plants", shadowOf(posted).getContentText().toString());
        assertEquals(WebContainerControllerActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        send("prota://stopNotification?ident=7&__reqId=2");
        // stopNotification cancels the alarm for that ident.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pageReportsReachAnalyticsAndTheProgressBar() {
        launch();

        send("prota://logEvent?eventType=opened_app&appName=hello&__reqId=1");
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getLoggedEvents();
        // The newest logged event is the one just sent: eventType becomes its name, the other
        // query values become params, and __reqId is left out.
        FirebaseAnalytics.LoggedEvent logged = events.get(events.size() - 1);
        assertEquals("opened_app", logged.name);
        assertEquals("hello", logged.params.getString("appName"));
        assertNull(logged.params.getString("__reqId"));

        PProgressBar bar = progressBarOf(protaSpaceWebView());
        // The progress bar beside the web view starts hidden.
        assertEquals(View.GONE, bar.getVisibility());
        send("prota://loadProgress?percent=40&__reqId=2");
        // loadProgress below 100 shows the bar at that value; 100 hides it again.
        waitUntil("the bar at 40%", () -> bar.getVisibility() == View.VISIBLE
                && ((ProgressBar) bar.findViewById(R.id.progressBar_webController_offlineProgress)).getProgress() == 40);
        send("prota://loadProgress?percent=100&__reqId=3");
        waitUntil("the bar hidden", () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void emptyOrBadParametersAnswerErrors() {
        launch();

        // A required key that is missing or empty answers Empty parameters: key for setItem, ident
        // for addShortcut and notify, ip for ping, latest for getPhotoList, options for
        // getCurrentPosition and ssid for connectWifi.
        assertEquals("Empty parameters", error("prota://setItem?key=&value=blue&__reqId=1"));
        assertEquals("Empty parameters", error("prota://setItem?value=blue&__reqId=10"));
        assertEquals("Empty parameters", error("prota://addShortcut?name=Lamp&description=Desk&__reqId=11"));
        assertEquals("Empty parameters", error("prota://notify?title=t&text=x&options=o&__reqId=12"));
        assertEquals("Empty parameters", error("prota://ping?count=1&__reqId=13"));
        assertEquals("Empty parameters", error("prota://getPhotoList?start=0&count=10&__reqId=14"));
        assertEquals("Empty parameters", error("prota://notify?ident=&title=t&text=x&options=o&__reqId=3"));
        // A present but non-numeric ident answers the parameter error instead.
        assertEquals(" Parameter problems", error("prota://stopNotification?ident=seven&__reqId=4"));
        assertEquals("Empty parameters", error("prota://getCurrentPosition?options=&__reqId=5"));
        assertEquals("Empty parameters", error("prota://ping?ip=&count=1&__reqId=7"));
        assertEquals("Empty parameters", error("prota://connectWifi?ssid=&__reqId=8"));
    }

    // --- the page and the device, as the tests play them

    private void send(String protaUrl) {
        // Hands the url to the web view client as a page load would; any answer is left for the
        // caller to read.
        PWebView webView = protaSpaceWebView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, protaUrl);
    }

    /**
     * callNative gives the javascript: url the app loaded in reply.
     */
    private JsonObject answer(String protaUrl) {
        return parse(callNative(protaSpaceWebView(), protaUrl));
    }

    private JsonElement response(String protaUrl) {
        JsonObject answer = answer(protaUrl);
        // The whole answer is the failure message, so a wrong isError shows what came back.
        assertFalse(answer.toString(), answer.get("isError").getAsBoolean());
        return answer.get("response");
    }

    private String error(String protaUrl) {
        JsonObject answer = answer(protaUrl);
        assertTrue(answer.toString(), answer.get("isError").getAsBoolean());
        // An error carries its message as the response string.
        return answer.get("response").getAsString();
    }

    /** Waits until the answer to the request with that id is the last url the page got. */
    private JsonObject awaitAnswer(String method, int requestId) {
        waitUntil("the answer to " + method + " " + requestId, () -> {
            String url = lastUrl(protaSpaceWebView());
            // Both the method and the request id must match, since other answers may be loaded in
            // between.
            return url.startsWith("javascript:Native.results('" + method + "'") && url.contains("\"requestId\":\"" + requestId + "\"");
        });
        return parse(lastUrl(protaSpaceWebView()));
    }

    private static JsonObject parse(String javascriptUrl) {
        // Keeps the text after the first comma and drops the last character; for
        // javascript:Native.results('m',{...}) this leaves the JSON object.
        String json = javascriptUrl.substring(javascriptUrl.indexOf(',') + 1, javascriptUrl.length() - 1);
        return new JsonParser().parse(json).getAsJsonObject();
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as +, which becomes %20: Water the plants turns into
            // Water%20the%20plants.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** A Wi-Fi network as the platform reports it once connected. */
    private static NetworkInfo connectedWifi(String ssid) {
        // A connected Wi-Fi NetworkInfo; the type name is set to WIFI through reflection, and the
        // extra info carries the SSID as given, quotes included.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf(info).setExtraInfo(ssid);
        return info;
    }

    /** The phone lies flat with magnetic north to its left, then gets a GPS fix. */
    private void deviceSenses(SensorManager sensors, double latitude, double longitude) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The two readings are sent before the fix; the heading in the answers comes from them.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-30f, 0f, -40f}).build());
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to the location listeners the app has registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static PProgressBar progressBarOf(PWebView webView) {
        // The progress bar is looked for among the web view's siblings; the first one found is
        // returned, and none is an assertion failure.
        ViewGroup holder = (ViewGroup) webView.getParent();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof PProgressBar) return (PProgressBar) holder.getChildAt(i);
        }
        throw new AssertionError("no progress bar beside the web view");
    }

    /** A photo file on the device, listed in the MediaStore. */
    private File photo(String name, String content, long dateTaken) throws Exception {
        // Writes the content into the app's files directory, then inserts a row with that path,
        // the date taken and a Camera bucket into the external images uri that FakeMediaStore
        // serves.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** The platform's MediaStore images table, as a plain SQLite table that answers the app's queries. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Created in onCreate; every uri reads and writes its single images table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, so its rows do not outlast the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY, "
                    + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT, " + MediaStore.Images.Media.DATE_TAKEN
                    + " INTEGER, " + MediaStore.Images.Media.DATA + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored; projection, selection and sort order pass straight to SQLite,
            // which gives the date-taken ordering the app asks for.
            return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers the given uri with the new row id appended, as an insert into a content
            // provider does.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is typed as image/jpeg.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("images", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("images", values, selection, selectionArgs);
        }
    }
}
