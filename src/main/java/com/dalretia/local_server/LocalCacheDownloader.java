/*
 * Downloads an app's static files from a host into the local Reservoir cache and reports progress
 * to a callback on the main thread. addToDownloadQueue fetches the app's manifest, replaces the
 * cached copy when its total hash changed, and lists the files not yet cached. That list is
 * registered under nodeId/appName in both admin and adminConsume. A single processing loop then
 * pops one file at a time from adminConsume and schedules each download as a separate task. Each
 * finished download removes its file from the admin list and updates shared counters until the
 * queue is dropped.
 */
package com.dalretia.local_server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalretia.ProtaApplication;
import com.dalretia.utility.AsyncGentleman;
import com.dalretia.utility.Constants;
import com.dalretia.utility.http.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalCacheDownloader {

    /**
     * The first argument carries either a file count or a status constant such as
     * PROX_FILE_TOTAL_MAX or PROX_FILE_ERROR; the third is an error constant or an empty string.
     */
    public interface ProgressCallback {
        void onProgress(int downloaded, int total, String fileDir);
    }

    /**
     * Number of files to fetch for the queue admitted most recently; it is shared by all queues
     * and reported as the total on completion or error.
     */
    int totalFileCount = 0;
    String TAG = LocalCacheDownloader.class.getSimpleName();

    AsyncGentleman asyncGentleman = new AsyncGentleman("local_cache");
    LocalCacheDb localCacheDb = new LocalCacheDb();
    /**
     * admin holds each queue's full record, whose cache list shrinks as downloads finish;
     * adminConsume holds the same records until the queue is finished, and removal from it marks
     * the queue done.
     */
    volatile Map<String, Map<String, Object>> admin = new ConcurrentHashMap<String, Map<String, Object>>();
    volatile Map<String, Map<String, Object>> adminConsume = new ConcurrentHashMap<String, Map<String, Object>>();

    volatile boolean isRunning = false;
    ProgressCallback progressCallback;

    public LocalCacheDownloader() {
        asyncGentleman.start();
        localCacheDb.init();
    }

    public void clearDownload()
    {
        adminConsume = new ConcurrentHashMap<>();
        admin = new ConcurrentHashMap<>();
    }

    /**
     * Returns without queueing in three cases: for two named apps, reporting PROX_FILE_TOTAL_MAX;
     * for a key already in adminConsume; and when no network is active, reporting
     * PROX_ERROR_NO_INTERNET.
     */
    public void addToDownloadQueue(final String nodeId, final String appName, final String protaHost, final ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;

        if (appName.contentEquals("volumio") || appName.contentEquals("transmission"))
        {
            updateProgressForProtaAppUI(Constants.PROX_FILE_TOTAL_MAX, totalFileCount, "", progressCallback);
            return;
        }

        // For example nodeId "n1" and appName "notes" give the key "n1/notes".
        String key = nodeId + "/" + appName;
        // This check only sees queues the manifest task below has already admitted, because the
        // key is added inside that task.
        boolean isAlreadyInQueue = (adminConsume.get(key) != null);
        if (isAlreadyInQueue) {
            return;
        }

        ConnectivityManager mConnectivity = (ConnectivityManager)ProtaApplication.getSharedInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();

        //there is no internet
        if (info == null)
        {
            updateProgressForProtaAppUI(Constants.PROX_FILE_ERROR, totalFileCount, Constants.PROX_ERROR_NO_INTERNET, progressCallback);

            return;
        }

        // Record for this queue; the task below adds the two file lists, the file count and a
        // timeoutCounter of 15.
        Map<String, Object> queueInfo = new ConcurrentHashMap<>();
        queueInfo.put("nodeId", nodeId);
        queueInfo.put("appName", appName);
        queueInfo.put("protaHost", protaHost);

        queueInfo.put("progressBlock", progressCallback);

        // The manifest work runs off the caller's thread, and any exception inside it, including a
        // failed fetch, is reported as PROX_ERROR_CANNOT_PARSE_MANIFEST.
        asyncGentleman.addCallable(new AsyncGentleman.CodeBlockExecution() {
            @Override
            public Object call() {
                try {
                    String manifestKey = getPathForFile(Constants.PROX_DICT_KEY_WEB_MANIFEST, nodeId, appName, protaHost);

                    LocalCacheResponse cachedManifest = null;
                    Map<String, Object> cachedManifestDict = null;
                    cachedManifest = localCacheDb.get(manifestKey, LocalCacheResponse.class);
                    if (cachedManifest != null)
                        cachedManifestDict = cachedManifest.getManifestDict();

                    LocalCacheResponse latestManifest = HttpClient.getInstance().requestHttpConnectionAndMakeLocalCacheResponse(getFullUrlForFile(Constants.PROX_DICT_KEY_WEB_MANIFEST, nodeId, appName, protaHost));

                    Map<String, Object> latestManifestDict = latestManifest.getManifestDict();
                    // The cached manifest is replaced when none exists or its total hash differs;
                    // when the fetched manifest yields no dictionary, the cached one is kept.
                    if (latestManifestDict != null) {
                        if (cachedManifestDict == null) {
                            localCacheDb.put(manifestKey, latestManifest);
                            cachedManifestDict = latestManifestDict;
                        } else {
                            String cachedHash = (String) cachedManifestDict.get(Constants.PROX_DICT_KEY_TOTAL_HASH);
                            String latestHash = (String) latestManifestDict.get(Constants.PROX_DICT_KEY_TOTAL_HASH);
                            if (cachedHash.contentEquals(latestHash) == false) {
                                localCacheDb.put(manifestKey, latestManifest);
                                cachedManifestDict = latestManifestDict;
                            }
                        }
                    }

                    // With neither a cached nor a fetched manifest there is nothing to download,
                    // and no progress is reported.
                    if (cachedManifestDict == null)
                    {
                        return null;
                    }

                    List<Map<String, Object>> cache = (List<Map<String, Object>>) cachedManifestDict.get(Constants.PROX_DICT_KEY_CACHE);
                    List<Map<String, Object>> actualFileCache = new CopyOnWriteArrayList<>();
                    List<Map<String, Object>> actualFileCacheConsume = new CopyOnWriteArrayList<>();

                    //add files into wait list -> download
                    for (Map<String, Object> fileItem : cache) {
                        String fileName = (String) fileItem.get(Constants.PROX_DICT_KEY_FILE_NAME);
                        String fileKey = getPathForFile(fileName, nodeId, appName, protaHost);

                        //check if file exist
                        if (localCacheDb.isExist(fileKey)) {
                            continue;
                        }

                        // Each file goes into two separate lists: the cache list shrinks as
                        // downloads finish, and the consume list shrinks as the loop schedules
                        // them.
                        actualFileCache.add(fileItem);
                        actualFileCacheConsume.add(fileItem);
                    }

                    // Every file is already cached, so completion is reported without starting the
                    // processing loop.
                    if (actualFileCache.size() == 0)
                    {
                        updateProgressForProtaAppUI(Constants.PROX_FILE_TOTAL_MAX, totalFileCount, "", progressCallback);

                        return null;
                    }

                    queueInfo.put(Constants.PROX_DICT_KEY_CACHE, actualFileCache);
                    queueInfo.put(Constants.PROX_DICT_KEY_CACHE_CONSUME, actualFileCacheConsume);
                    queueInfo.put(Constants.PROX_DICT_KEY_COUNT, actualFileCache.size());

                    // These counters are shared by all queues and are reset each time a new queue
                    // is admitted.
                    totalFileCount = actualFileCache.size();
                    remain = 0;
                    remainUncount = 0;

                    queueInfo.put("timeoutCounter", 15);
                    // The queue is registered in both maps before the loop is started, so the loop
                    // finds work when it checks adminConsume.
                    admin.put(key, queueInfo);
                    adminConsume.put(key, queueInfo);

                    //launch thread for processing downloads in action
                    spinOutProcessingQueueThread();
                } catch (Exception e) {
                    e.printStackTrace();

                    updateProgressForProtaAppUI(Constants.PROX_FILE_ERROR, totalFileCount,
                                                Constants.PROX_ERROR_CANNOT_PARSE_MANIFEST,
                                                progressCallback
                                                );
                }

                return null;
            }
        }, false, null, null);
    }

    /**
     * The synchronized method and the isRunning flag keep a single loop running. The loop runs
     * until adminConsume is empty, then clears isRunning and starts again if a queue arrived in
     * the meantime.
     */
    private synchronized void spinOutProcessingQueueThread() {

        if (!this.isRunning) {
            isRunning = true;
            asyncGentleman.addCallable(new AsyncGentleman.CodeBlockExecution() {
                @Override
                public Object call() throws Exception {
                    while (adminConsume.size() > 0) {
                        try {
                            // The first entry is always taken, so one queue's files are all
                            // scheduled before another's; NoSuchElementException covers the map
                            // emptying between the size check and next().
                            Map.Entry<String, Map<String, Object>> queueEntry = adminConsume.entrySet().iterator().next();
                            String queueKey = queueEntry.getKey();
                            Map<String, Object> queueInfo = queueEntry.getValue();
                            String nodeId = (String) queueInfo.get("nodeId");
                            String appName = (String) queueInfo.get("appName");
                            String protaHost = (String) queueInfo.get("protaHost");
                            List<Map<String, Object>> cacheConsume = (List<Map<String, Object>>) queueInfo.get(Constants.PROX_DICT_KEY_CACHE_CONSUME);

                            // Every file of this queue has been scheduled; the queue leaves
                            // adminConsume here only once its cache list is empty, otherwise the
                            // loop keeps returning to it until the downloads finish.
                            if (cacheConsume.size() == 0) {
                                updateQueueProgressForQueue(queueKey, null);
                                continue;
                            }

                            Map<String, Object> fileItem = cacheConsume.remove(0);

                            final String fileName = (String) fileItem.get(Constants.PROX_DICT_KEY_FILE_NAME);
                            // Each file download is scheduled as its own AsyncGentleman task
                            // rather than run inside this loop.
                            asyncGentleman.addCallable(new AsyncGentleman.CodeBlockExecution() {
                                @Override
                                public Object call() throws Exception {
                                    downloadStaticFile(fileName, queueKey, nodeId, appName, protaHost);
                                    return null;
                                }
                            }, false, null, null);
                        }
                        catch (NoSuchElementException nse)
                        {

                        }
                    }
                    isRunning = false;
                    if (adminConsume.size() > 0) {
                        spinOutProcessingQueueThread();
                    }

                    return null;
                }
            }, false, null, null);
        }
    }

    /**
     * remain counts files removed from the cache list, and remainUncount counts finished downloads
     * whose file was not found in it; both are shared across queues.
     */
    private int remain;
    private int remainUncount = 0;

    /**
     * Called with a file name after each successful download, or with null by the loop once a
     * queue has nothing left to schedule. Example with count 3: after two downloads the list holds
     * 1 item, so remain is 2 and 2/3 is reported; after the third download remain is 3, which
     * reaches count, so the queue leaves adminConsume and PROX_FILE_TOTAL_MAX is reported.
     */
    private void updateQueueProgressForQueue(String key, String fileName) {
        Map<String, Object> queueInfo = admin.get(key);
        if (queueInfo == null)
            return;
        List<Map<String, Object>> cache = (List<Map<String, Object>>) queueInfo.get(Constants.PROX_DICT_KEY_CACHE);
        ProgressCallback progressBlock = (ProgressCallback) queueInfo.get("progressBlock");

        //eject it immediately.
        if (cache.size() == 0) {

            adminConsume.remove(key);

            if (progressBlock != null)
                updateProgressForProtaAppUI(Constants.PROX_FILE_TOTAL_MAX, totalFileCount, "", progressBlock);
            return;
        }

        if (fileName == null)
            return;

        boolean isFound = false;

        int count = (int) queueInfo.get(Constants.PROX_DICT_KEY_COUNT);
        for (int i=0; i<cache.size(); i++) {
            Map<String, Object> fileItem = cache.get(i);
            String fn = (String) fileItem.get(Constants.PROX_DICT_KEY_FILE_NAME);
            if (fn.contentEquals(fileName)) {

                isFound = true;

                cache.remove(i);
                remain = count - cache.size();
                Log.d(TAG, "updateQueueProgressForQueue: " + remain + "/" + count);

                //stop processing this queue: remove adminConsume[key].
                if (remain == 0)
                {
                    adminConsume.remove(key);

                    Log.d(TAG, "remove Queue: " + key);

                    if (progressBlock != null)
                        updateProgressForProtaAppUI(Constants.PROX_FILE_TOTAL_MAX, totalFileCount, "", progressBlock);
                }

                if (progressBlock != null)
                    updateProgressForProtaAppUI(remain + remainUncount, count, "", progressBlock);
                break;
            }
        }

        if (isFound == false)
        {
            // A download whose name is absent from the list still counts toward completion through
            // remainUncount.
            remainUncount += 1;
            if (progressBlock != null)
                updateProgressForProtaAppUI(remain + remainUncount, count, "", progressBlock);

            Log.d(TAG, "impossible happens:");
        }

        // Completion test: removed downloads plus unmatched downloads reaching the original count.
        if (remain + remainUncount >= count)
        {
            adminConsume.remove(key);
            Log.d(TAG, "remove Queue: " + key);
            if (progressBlock != null)
                updateProgressForProtaAppUI(Constants.PROX_FILE_TOTAL_MAX, totalFileCount, "", progressBlock);
        }

    }

    /**
     * Posts the callback through AsyncGentleman.runOnMainThread; block must not be null, because
     * it is called without a check.
     */
    void updateProgressForProtaAppUI(final int type, final int total, final String fileName, final ProgressCallback block) {
        AsyncGentleman.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                block.onProgress(type, total, fileName);
            }
        });
    }

    private
    void
    downloadStaticFile(String fileName, String queueKey, String nodeId, String appName, String protaHost)
    {
        Log.d(TAG, "thread:" + Thread.currentThread().getId() + " downloadStaticFile:" + fileName);
        try {
            // The file is fetched from the full https URL but stored under the path without the
            // host, so the same file from two hosts shares one cache key.
            String urlString = getFullUrlForFile(fileName, nodeId, appName, protaHost);

            LocalCacheResponse response = HttpClient.getInstance().requestHttpConnectionAndMakeLocalCacheResponse(urlString);

            String fileKey = getPathForFile(fileName, nodeId, appName, protaHost);
            localCacheDb.put(fileKey, response);
            // An exception from the fetch skips this progress update and goes to the error path
            // below.
            updateQueueProgressForQueue(queueKey, fileName);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            //a file that cannot be downloaded leaves its queue unfinished: drop the queue and report it.
            adminConsume.remove(queueKey);
            // Because the record is also removed from admin, later progress calls for this queue
            // find nothing and return early.
            Map<String, Object> queueInfo = admin.remove(queueKey);
            if (queueInfo != null)
                updateProgressForProtaAppUI(Constants.PROX_FILE_ERROR, totalFileCount, Constants.PROX_ERROR_LEFT_OVER_FILES, (ProgressCallback) queueInfo.get("progressBlock"));
        }
    }

    /**
     * cloudHost is ignored here: file "index.html" for node "n1" and app "notes" gives
     * "/n1/notes/index.html".
     */
    String getPathForFile(String fileName, String nodeId, String appName, String cloudHost) {
        return "/" + nodeId + "/" + appName + "/" + fileName;
    }

    String getFullUrlForFile(String fileName, String nodeId, String appName, String cloudHost) {

        return "https://" + cloudHost + getPathForFile(fileName, nodeId, appName, cloudHost);
    }
}
