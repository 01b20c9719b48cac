/*
 * Stand-in for Reservoir (com.anupcowkur:reservoir), a key/value object cache on disk, which no registry here serves.
 * Only what LocalCacheDb calls. Each object is kept as Gson JSON in its own file, named by a SHA-256 hash of its key,
 * in a folder under the context's cache dir. When the folder grows past the size given to init, the files written
 * longest ago are removed first.
 */
package com.anupcowkur.reservoir;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class Reservoir {

    private static final String FOLDER_NAME = "reservoir";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final Gson gson = new Gson();
    private static File folder;
    private static long maxSize;

    private Reservoir() {
    }

    public static synchronized void init(Context context, long size) throws IOException {
        File dir = new File(context.getCacheDir(), FOLDER_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        folder = dir;
        maxSize = size;
    }

    public static synchronized void put(String key, Object object) throws IOException {
        byte[] json = gson.toJson(object).getBytes(UTF_8);
        OutputStream output = new FileOutputStream(fileFor(key));
        try {
            output.write(json);
        } finally {
            output.close();
        }
        trimToSize();
    }

    public static synchronized <T> T get(String key, Type type) throws IOException {
        File file = fileFor(key);
        if (!file.exists()) {
            throw new FileNotFoundException("no object for key " + key);
        }
        byte[] json = new byte[(int) file.length()];
        InputStream input = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < json.length) {
                int read = input.read(json, offset, json.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        } finally {
            input.close();
        }
        return gson.fromJson(new String(json, UTF_8), type);
    }

    public static synchronized boolean contains(String key) {
        return fileFor(key).exists();
    }

    public static synchronized void delete(String key) throws IOException {
        File file = fileFor(key);
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete object for key " + key);
        }
    }

    public static synchronized void clear() throws IOException {
        for (File file : listFiles()) {
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }

    private static void trimToSize() {
        File[] files = listFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= maxSize) {
            return;
        }
        // Files are ordered by their last write, so a read with get does not move a key away from
        // removal. The real library's cache is least recently used, where reading an entry counts
        // as a use.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= maxSize) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
    }

    private static File[] listFiles() {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    private static File fileFor(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b));
            }
            return new File(folder, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
