/*
 * Keeps known node statuses in a map keyed by node id, mirrors the map to Storage under
 * Constants.PROTA_STATUS_STORAGE_KEY, and tells one listener when a status changes. Statuses are
 * filled by get_node requests through the shared PSEndpoint, either for every stored and clipped
 * node via updateAllStatus or for one id on demand. Pushed events patch them through
 * receivedUpdateFromProtaSpaceForStatus. Only entries with a display name are saved or loaded, so
 * a node reported without a name is lost on the next reload. Several methods reload the map from
 * storage first, replacing the in-memory entries.
 */
package com.dalretia.prota_interaction;

import android.util.Log;

import com.google.gson.Gson;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.ProtaHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtaController {
    String TAG = ProtaController.class.getSimpleName();

    public interface ProtaControllerListener {
        void onProtaStatusChange(ProtaStatus updatedStatus);
    }

    static ProtaController sharedInstance = null;
    /**
     * A single listener: setting a new one replaces the old one, and null silences broadcasts.
     */
    ProtaControllerListener listener;
    Map<String, ProtaStatus> protaStatusMap = new HashMap<>();

    private ProtaController() {
        protaStatusMap = loadProtaStatusMap();
    }

    public static ProtaController getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ProtaController();
        }
        return sharedInstance;
    }

    public void setProtaControllerListener(ProtaControllerListener listener) {
        this.listener = listener;
    }

    private void broadcastUpdateStatusToListener(ProtaStatus updatedStatus) {
        if (listener != null) {
            listener.onProtaStatusChange(updatedStatus);
        }
    }

    /**
     * Collects node ids from stored items whose key starts with "__clpr__", reading the nodeId
     * field of each JSON value. The set drops duplicates.
     */
    private List<String> getClippedNodeIds() {
        Set<String> clippedNodeIds = new HashSet<>();
        List<Map<String, String>> cacheMap = Storage.getAllItems();
        for (Map<String, String> itemEntry : cacheMap) {
            if (itemEntry.get("key").startsWith("__clpr__")) {
                String value = itemEntry.get("value");
                String clippedNodeId = (String) new Gson().fromJson(value, HashMap.class).get("nodeId");
                clippedNodeIds.add(clippedNodeId);
            }
        }

        return new ArrayList<>(clippedNodeIds);
    }

    /**
     * Reloads from storage, then starts a pull for each stored node and for each clipped node not
     * already stored. Results arrive later through the pull callbacks.
     */
    public void updateAllStatus() {
        // Registered Prota List
        protaStatusMap = loadProtaStatusMap();
        if (protaStatusMap.size() > 0) {
            for (ProtaStatus status : protaStatusMap.values()) {
                pullUpdateForProta(status.nodeId);
            }
        }

        // Clipped Prota List
        List<String> clippedNodeIds=  this.getClippedNodeIds();
        if (clippedNodeIds.size() > 0) {
            for (String nodeId : clippedNodeIds) {
                if (!protaStatusMap.containsKey(nodeId)) {
                    pullUpdateForProta(nodeId);
                }
            }
        }
    }

    /**
     * Uses the stored casHost over HTTP only when the port equals Constants.HTTP_PORT, otherwise
     * HTTPS. Without a stored casHost it falls back to the ProtaHost host over HTTPS. For protaId
     * n1 and appName notes, the result is the base plus "/n1/notes/".
     */
    public String buildCasUrl(String protaId, String appName) {
        ProtaStatus pStatus = protaStatusMap.get(protaId);

        String baseUrl;
        if (pStatus != null && pStatus.casHost != null) {
            String protocol = Constants.HTTPS_PROTOCOL;
            if (pStatus.port == Constants.HTTP_PORT) {
                protocol = Constants.HTTP_PROTOCOL;
            }
            baseUrl = protocol+pStatus.casHost;
        } else {
            baseUrl = Constants.HTTPS_PROTOCOL+ ProtaHost.getHost();
        }

        return baseUrl+"/"+protaId+"/"+appName+"/";
    }

    /**
     * Error replies and null data are dropped without notice, since only a ProtaStatus result is
     * acted on.
     */
    public void pullUpdateForProta(String protaId) {
        final PSEndpoint endpoint = PSEndpoint.getSharedInstance();
        endpoint.endpointGetProta(protaId, new PSEndpoint.EndpointResult() {
            @Override
            public void onResult(Object data, Error error) {
                if(data instanceof ProtaStatus) {
                    ProtaStatus protaStatus = (ProtaStatus)data;
                    protaStatusMap.put(protaStatus.nodeId, protaStatus);
                    saveProtaStatusMap();
                    // Sends a second get_node to the node's casHost, which opens or reuses a
                    // socket for that host. Its reply is ignored because no result callback is
                    // given.
                    endpoint.endpointGetProtaWithHost(protaStatus.nodeId, protaStatus.casHost, null);
                    broadcastUpdateStatusToListener(protaStatus);
                }
            }
        });
    }

    public void receivedUpdateFromProtaSpaceForStatus(ProtaStatus updatedProtaStatus) {
        // Reloads first so the patch applies to the stored copy. A node not already stored is not
        // added, but the map is still saved.
        protaStatusMap = loadProtaStatusMap();
        ProtaStatus currentStatus = protaStatusMap.get(updatedProtaStatus.nodeId);
        if (currentStatus != null) {
            if (updatedProtaStatus.state != null) {
                // Only non-null fields overwrite, so a node.changed event keeps the current state
                // and a state.changed event keeps the name.
                currentStatus.state = updatedProtaStatus.state;
            }
            if (updatedProtaStatus.displayName != null) {
                currentStatus.displayName = updatedProtaStatus.displayName;
            }
            broadcastUpdateStatusToListener(currentStatus);
        }

        saveProtaStatusMap();
    }

    /**
     * For an unknown id this starts a pull and returns what the map holds now, normally null. The
     * entry appears once the reply is handled.
     */
    public ProtaStatus getProtaStatusFromStorage(String protaId) {
        if (!protaStatusMap.containsKey(protaId)) {
            pullUpdateForProta(protaId);
        }
        return protaStatusMap.get(protaId);
    }

    public List<ProtaStatus> getAllProtaStatus() {
        // Reads storage afresh, which also replaces the in-memory map, and returns a new list the
        // caller may modify.
        return new ArrayList<ProtaStatus>(Arrays.asList(loadProtaStatusMap().values().toArray(new ProtaStatus[0])));
    }

    private void saveProtaStatusMap() {
        // Entries without displayName are skipped, matching the filter in loadProtaStatusMap.
        Map<String, ProtaStatus> saveMap = new HashMap<>();
        for (ProtaStatus protaStatus : protaStatusMap.values()) {
            if (protaStatus.displayName != null) {
                saveMap.put(protaStatus.nodeId, protaStatus);
            }
        }

        Storage.saveCustomObject(Constants.PROTA_STATUS_STORAGE_KEY, saveMap);
    }

    @SuppressWarnings("unchecked")
    public Map<String, ProtaStatus> loadProtaStatusMap() {
        Map<String, ProtaStatus> loadedMap = new HashMap<>();
        Object obj = Storage.loadCustomObject(Constants.PROTA_STATUS_STORAGE_KEY, Map.class);
        // Only when this check returns 1 is the stored object read as a map of field maps.
        // Otherwise the result is empty.
        if (Util.isObjectBelongToMapClassType(obj, String.class, Map.class) == 1) {
            Map<String, Map<String, Object>> results = (Map<String, Map<String, Object>>)obj;
            for (Map<String, Object> entry : results.values()) {
                ProtaStatus protaStatus = new ProtaStatus();
                // Keys match the ProtaStatus field names, e.g. nodeId and casHost.
                protaStatus.nodeId = (String)entry.get("nodeId");
                protaStatus.displayName = (String)entry.get("displayName");
                if (protaStatus.displayName != null) {
                    Log.d(TAG, "loadProtaStatusMap: displayName:" + protaStatus.displayName);
                    protaStatus.state = (String) entry.get("state");
                    protaStatus.cliqueVersion = (String) entry.get("cliqueVersion");
                    protaStatus.host = (String) entry.get("host");
                    protaStatus.casHost = (String) entry.get("casHost");
                    protaStatus.serverId = (String) entry.get("serverId");
                    // The cast expects the stored number as a Double, which is truncated to int.
                    Double port = (Double) entry.get("port");
                    if (port != null) {
                        protaStatus.port = port.intValue();
                    }

                    loadedMap.put(protaStatus.nodeId, protaStatus);
                }
            }
        }

        // The loaded map also becomes the controller's map, so any unsaved in-memory entries are
        // discarded.
        protaStatusMap = loadedMap;
        return protaStatusMap;
    }
}
