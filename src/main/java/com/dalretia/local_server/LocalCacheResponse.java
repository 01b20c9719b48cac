/*
 * Describes a cached response by its content type and path. The body is kept in a private internal
 * file named after the path, and for a path ending in manifest.json it can be read as UTF-8 JSON
 * into a map.
 */
package com.dalretia.local_server;

import com.dalretia.third_party_libs.io.IOUtils;
import com.dalretia.utility.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LocalCacheResponse {

    public String contentType;

    public String path;

    public boolean isManifestFile() {
        return path.endsWith("manifest.json");
    }

    public InputStream getBodyData() throws IOException {
        return LocalCacheDb.loadFileFromInternalDir(path.replace("/", "_"));
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getManifestDict() throws IOException {
        // Any other path gives null, which the downloader treats as no manifest.
        if (!isManifestFile()) {
            return null;
        }

        InputStream bodyData = getBodyData();
        String content;
        try {
            content = IOUtils.toString(bodyData, "UTF-8");
        } finally {
            bodyData.close();
        }
        return Util.fromJson(content, Map.class);
    }
}
