package com.dalretia.utility;

import android.content.Context;
import android.util.Log;

import com.dalretia.ProtaApplication;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of Serializable objects as files in the app's files dir.
 */
public class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();

    public static void saveObjectToStorage(String fileName, List<?> objects) {
        Context context = ProtaApplication.getSharedInstance();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStream.writeObject(new ArrayList<Object>(objects));
        } catch (Exception e) {
            Log.e(TAG, "saveObjectToStorage: " + fileName, e);
        }
    }

    /**
     * @return the objects saved under fileName, or null when nothing was saved
     */
    @SuppressWarnings("unchecked")
    public static List<Object> loadObjectFromStorage(String fileName) {
        Context context = ProtaApplication.getSharedInstance();
        try (ObjectInputStream inputStream = new ObjectInputStream(context.openFileInput(fileName))) {
            return (List<Object>) inputStream.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "loadObjectFromStorage: " + fileName, e);
            return null;
        }
    }
}
