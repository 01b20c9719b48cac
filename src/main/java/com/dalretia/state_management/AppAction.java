/*
 * Describes one request sent to AppStore.dispatch: an action type plus a payload map. Factory
 * methods build each kind, and those that carry data store it under the action type's own string
 * value, the same key AppStore reads it back with.
 */
package com.dalretia.state_management;

import com.dalretia.prota_interaction.ProtaStatus;

import java.util.HashMap;
import java.util.Map;

public class AppAction {

    //
    // Constants
    //
    public enum ActionType {
        /**
         * Each value string equals its constant name and serves as the payload key.
         */
        System_IsReady("System_IsReady"),
        Url_OpenApp("Url_OpenApp"),
        Url_ReceivedDeeplink("Url_ReceivedDeeplink"),
        ProtaState_UpdateAll("ProtaState_UpdateAll"),
        ProtaState_UpdateOne("ProtaState_UpdateOne");


        private String value;
        private ActionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    //
    // Variables
    //
    public ActionType actionType = null;
    /**
     * Empty for System_IsReady and ProtaState_UpdateAll; otherwise one entry keyed by the type's
     * value.
     */
    public Map<String, Object> payload = null;

    //
    // Constructors
    //
    public AppAction(ActionType type, Map<String, Object> payload) {
        this.actionType = type;
        this.payload    = payload;
    }

    //
    // Static Methods
    //
    public static AppAction getAppActionForSystemIsReady() {
        Map<String, Object> payload = new HashMap<>();
        return new AppAction(ActionType.System_IsReady, payload);
    }

    public static AppAction getAppActionForUpdateAllProtaState() {
        Map<String, Object> payload = new HashMap<>();
        return new AppAction(ActionType.ProtaState_UpdateAll, payload);
    }

    /**
     * AppStore reads the status's nodeId to pick which state entry to update.
     */
    public static AppAction getAppActionForUpdateOneProtaState(ProtaStatus protaStatus) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(ActionType.ProtaState_UpdateOne.getValue(), protaStatus);

        return new AppAction(ActionType.ProtaState_UpdateOne, payload);
    }

    public static AppAction getAppActionForUrlReceivedDeeplink(String deeplinkUrl) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(ActionType.Url_ReceivedDeeplink.getValue(), deeplinkUrl);

        return new AppAction(ActionType.Url_ReceivedDeeplink, payload);
    }

    /**
     * AppStore opens the app only when this URL yields a 32-character nodeId and an appName.
     */
    public static AppAction getAppActionForUrlOpenApp(String openAppUrl) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(ActionType.Url_OpenApp.getValue(), openAppUrl);

        return new AppAction(ActionType.Url_OpenApp, payload);
    }





}
