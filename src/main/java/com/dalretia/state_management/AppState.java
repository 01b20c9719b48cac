/*
 * Snapshot of app state kept in AppStore's history: per-node ProtaState entries and the last
 * opened app URL. cloneAll builds the next snapshot so handlers can change it without touching the
 * previous one.
 */
package com.dalretia.state_management;

import com.dalretia.state_management.prota.ProtaState;

import java.util.HashMap;
import java.util.Map;

public class AppState {


    //
    // Variables
    //
    private Map<String, Object> cloneMap = new HashMap<>();


    // Map<protaNodeId, ProtaState>
    Map<String,ProtaState> protaStates = new HashMap<>();
    /**
     * Not part of cloneMap, so a clone starts again from the empty string.
     */
    String lastOpenAppUrl = "";



    //
    // Constants
    //

    enum CloneKey {
        ProtaStates("ProtaStates");


        String value;

        CloneKey(String value){
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }





    //
    // Constructor
    //
    public AppState() {
        // Registers the live protaStates map under the enum name; code that replaces the field
        // must put it back here, as restoreFromCloneMap does.
        cloneMap.put(CloneKey.ProtaStates.toString(), this.protaStates);
    }






    //
    // Clones
    //
    public AppState cloneAll() {
        AppState cloneAppState = new AppState();

        for (Map.Entry<String,Object> entry : cloneMap.entrySet()) {
            cloneAppState.cloneMap.put(entry.getKey(), entry.getValue());

        }

        cloneAppState.restoreFromCloneMap();

        return cloneAppState;

    }

    /**
     * Copies the map and wraps each ProtaStatus in a new ProtaState, so edits to a clone's entries
     * stay out of the source; the ProtaStatus objects remain shared.
     */
    private void restoreFromCloneMap() {
        if (this.cloneMap.containsKey(CloneKey.ProtaStates.toString())) {
            this.protaStates = new HashMap<>((Map<String, ProtaState>) this.cloneMap.get(CloneKey.ProtaStates.toString()));
            for (Map.Entry<String, ProtaState> entry : this.protaStates.entrySet()) {
                ProtaState protaState = new ProtaState();
                protaState.protaStatus = entry.getValue().protaStatus;
                entry.setValue(protaState);
            }
            this.cloneMap.put(CloneKey.ProtaStates.toString(), this.protaStates);
        }
    }



    //
    // Getters
    //
    public Map<String, ProtaState> getProtaStates() {
        return this.protaStates;
    }

    public String getLastOpenAppUrl() {
        return this.lastOpenAppUrl;
    }





    /*
    *
    *   Listener
    *
    * */

    public interface AppStateListener {

        void onStateChange(AppState appState);
    }










}
