/*
 * Wraps the Reservoir disk cache so callers store and read objects by path-like keys, and turns
 * failures into null or false results instead of exceptions. Static methods write and read raw
 * files in the app's private internal storage, flattening slashes in the path into the file name;
 * LocalCacheResponse reads bodies back through the same naming. clearCache(queueKey) uses a stored
 * manifest to delete every file entry it lists.
 */
package com.dalretia.local_server;

import android.content.Context;

import com.anupcowkur.reservoir.Reservoir;
import com.dalretia.ProtaApplication;
import com.dalretia.third_party_libs.io.IOUtils;
import com.dalretia.utility.Constants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class LocalCacheDb {

    public LocalCacheDb()
    {
        init();
    }

    public boolean isFileExistInInternalDir(String fileName) {
        return false;
    }

    public void init() {
        try {
            // Reservoir takes its size limit in bytes: 99 * 1024 * 1024 = 103,809,024, about 99
            // MB.
            int cacheSize = 99 * 1024 * 1024;
            Reservoir.init(ProtaApplication.getSharedInstance(), cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void put(String key, Object object){
        // Null objects are skipped silently and storage errors are ignored, so a put may leave no
        // entry.
        if (object != null) {
            try {
                Reservoir.put(key, object);
            } catch (Exception e) {
            }
        }
    }

    public <T> T get(String key, Type type)
    {
        // Returns null both when the key is absent and when reading or converting the value fails.
        T resultObject = null;
        try {
            resultObject = Reservoir.get(key, type);
        }
        catch (Exception e)
        {
        }

        return resultObject;
    }

    public boolean isExist(String key)
    {
        boolean output = false;

        try {
            output = Reservoir.contains(key);
        }
        catch (Exception e)
        {
        }

        return  output;
    }

    public void clearCache(String queueKey)
    {
        try
        {
            // The manifest's cache list names each stored file, and each one is deleted under "/"
            // + queueKey + "/" + fileName.
            LocalCacheResponse manifestCacher = get(
                    "/" + queueKey + "/manifest.json",
                    LocalCacheResponse.class
            );

            if (manifestCacher != null)
            {
                Map<String, Object> manifestDict = manifestCacher.getManifestDict();
                List<Map<String, Object>> cache = (List<Map<String, Object>>) manifestDict.get(Constants.PROX_DICT_KEY_CACHE);
                for (Map<String, Object> fileItem : cache)
                {
                    String fileName = (String) fileItem.get(Constants.PROX_DICT_KEY_FILE_NAME);
                    Reservoir.delete("/" + queueKey + "/" + fileName);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void clearCache() {
        try {
            Reservoir.clear();
        } catch (IOException e) {
        }
    }

    public static void saveToInternalDir(String path, InputStream inputStream) throws IOException {
        Context context = ProtaApplication.getSharedInstance();
        context.getFilesDir();
        // For example "/n1/app/index.html" becomes the private file "_n1_app_index.html", the
        // flattened name that loadFileFromInternalDir expects.
        String fileName = path.replace("/", "_");
        try {
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                outputStream.write(IOUtils.toByteArray(inputStream));
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a read error on the input stream, is rethrown as an
            // IOException that names the original path.
            throw new IOException("Failed to store " + path, e);
        }
    }

    public static InputStream loadFileFromInternalDir(String fileName) throws IOException {
        Context context = ProtaApplication.getSharedInstance();
        return context.openFileInput(fileName);
    }
}
