/*
 * Central store that turns AppAction requests into new AppState snapshots and hands them to
 * subscribed listeners. dispatch checks readiness by looking up the shared web container activity;
 * until it exists, actions wait in preQueue, and a System_IsReady action later replays them in
 * arrival order. Each dispatched action clones the latest state, some action types add the clone
 * to a history capped at ten, a flow method then edits it or drives the web container, sidebar and
 * prota controller, and finally every listener receives it.
 */
package com.dalretia.state_management;

import com.dalretia.events.types.UrlRequestEvent;
import com.dalretia.prota_interaction.ProtaController;
import com.dalretia.prota_interaction.ProtaStatus;
import com.dalretia.sidebar.SidebarFragment;
import com.dalretia.state_management.prota.ProtaState;
import com.dalretia.utility.AsyncGentleman;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.dalretia.web_controllers.protaapp.ProtaAppController;
import com.dalretia.web_controllers.urlstatus.UrlStatus;
import com.dalretia.web_controllers.urlstatus.UrlStatusBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class AppStore {

    //
    // Variables
    //
    private static AppStore instance;


    private WebContainerControllerActivity webContainerControllerActivity;
    private SidebarFragment sidebarFragment;
    private ProtaController protaController;



    /**
     * Never empty: one state is added at construction and trimming only starts above ten.
     */
    private List<AppState> appStates = new CopyOnWriteArrayList<>();
    /**
     * Keyed by listener id, so subscribing again with the same id replaces the earlier listener;
     * broadcast order follows HashMap iteration.
     */
    private Map<String, AppState.AppStateListener> appStateListeners = new HashMap<>();
    private AsyncGentleman asyncGentleman = new AsyncGentleman("master");

    // when system is not ready, dispatch will just save action to preQueue.
    List<AppAction> preQueue = new ArrayList<>();





    //
    // Constructors
    //
    private AppStore() {
        this.appStates.add(new AppState());
        this.asyncGentleman.start();

        this.inject();
    }

    public static AppStore getInstance() {
        if (AppStore.instance == null) {
            AppStore.instance = new AppStore();
        }

        return AppStore.instance;
    }



    public /**
     * getter
     */
    AppState getLatestAppState() {
        return this.appStates.get(this.appStates.size() - 1);
    }

    //
    // Event Listener Methods
    //
    public void subscribe(String listenerId, AppState.AppStateListener appStateListener) {
        this.appStateListeners.put(listenerId, appStateListener);
    }

    public void unsubscribe(String listenerId) {
        this.appStateListeners.remove(listenerId);
    }






    //
    // Dispatch Methods
    //
    public void dispatch(AppAction action) {
        // Readiness is rechecked on each dispatch, since it depends on whether the activity's
        // shared instance exists yet.
        if (isSystemToReady()) {
            AppState currentState = this.getLatestAppState();
            // The clone is made and possibly stored before the flow runs, so flow edits also show
            // in the stored history entry.
            AppState newState = this.handleCreateNewAppStateBasedOnAction(action, currentState);


            switch (action.actionType) {
                case System_IsReady:
                    handleSystemIsReadyFlow(action, newState);
                break;

                case ProtaState_UpdateAll:
                    handleProtaStateUpdateAllFlow(action, newState);
                break;

                case ProtaState_UpdateOne:
                    handleProtaStateUpdateOneFlow(action, newState);
                break;

                case Url_ReceivedDeeplink:
                    handleUrlReceiveDeepLinkFlow(action, newState);
                break;

                case Url_OpenApp:
                    handleUrlOpenAppFlow(action, newState);
                break;
            }

            // States for System_IsReady and Url_ReceivedDeeplink are broadcast but not kept in
            // history.
            this.broadcastNewState(newState);


        }
        else {
            // Queued actions produce no state or broadcast until replayed.
            this.preQueue.add(action);
        }
    }


    public void dispatchError(Exception e, ErrorType errorType) {
        handleErrorFlow(e, errorType);
    }






    //
    // Private Methods
    //
    private void inject() {
        this.webContainerControllerActivity = WebContainerControllerActivity.getSharedInstance();
        this.sidebarFragment   = SidebarFragment.getSharedInstance();
        this.protaController = ProtaController.getSharedInstance();
    }

    /**
     * Refreshes all three collaborators, but only the web container activity decides readiness.
     */
    private boolean isSystemToReady() {
        this.inject();
        return (this.webContainerControllerActivity == null)? false : true;
    }

    /**
     * Example: adding an eleventh state drops the oldest, leaving ten.
     */
    private void addNewStateAndBalanceNumber(AppState appState) {
        this.appStates.add(appState);
        if (this.appStates.size() > 10) {
            this.appStates.remove(0);
        }

    }

    private void broadcastNewState(AppState newState) {
        for (Map.Entry<String,AppState.AppStateListener> listenerEntry : this.appStateListeners.entrySet() ) {
            listenerEntry.getValue().onStateChange(newState);
        }
    }





    /*
    *
    *   Flow Methods
    * */
    private void handleSystemIsReadyFlow(AppAction action, AppState latestState) {
        // Each replayed action passes through dispatch and broadcasts its own state before this
        // action's state is broadcast.
        while (this.preQueue.size() > 0) {
            AppAction appAction = this.preQueue.remove(0);
            this.dispatch(appAction);
        }



    }

    /**
     * Only the two update actions and Url_OpenApp are stored; other types get a clone used for
     * this dispatch only.
     */
    private AppState handleCreateNewAppStateBasedOnAction(AppAction action, AppState previousState) {
        AppState newState = previousState.cloneAll();

        switch (action.actionType) {

            case ProtaState_UpdateAll:
                this.addNewStateAndBalanceNumber(newState);
            break;

            case ProtaState_UpdateOne:
                this.addNewStateAndBalanceNumber(newState);
            break;

            case Url_OpenApp:
                this.addNewStateAndBalanceNumber(newState);
            break;
        }

        return newState;
    }


    /**
     * Replaces the controller's listener so later status changes come back as ProtaState_UpdateOne
     * actions, then copies every current status into the new state, reusing existing entries and
     * creating them for new nodes.
     */
    private void handleProtaStateUpdateAllFlow(AppAction action, final AppState latestState) {
        this.protaController.setProtaControllerListener(new ProtaController.ProtaControllerListener() {
            @Override
            public void onProtaStatusChange(ProtaStatus protaStatus) {
                AppStore.this.dispatch(AppAction.getAppActionForUpdateOneProtaState(protaStatus));
            }
        });
        this.protaController.updateAllStatus();

        List<ProtaStatus> protaStatuses = this.protaController.getAllProtaStatus();
        for (ProtaStatus protaStatus: protaStatuses) {
            ProtaState protaState;
            if (latestState.protaStates.containsKey(protaStatus.nodeId) == true) {
                protaState = latestState.protaStates.get(protaStatus.nodeId);
            }
            else {
                protaState = new ProtaState();
                latestState.protaStates.put(protaStatus.nodeId, protaState);
            }
            protaState.protaStatus = protaStatus;
        }
    }


    private void handleProtaStateUpdateOneFlow(AppAction action, AppState latestState) {
        ProtaStatus protaStatus = (ProtaStatus)action.payload.get(AppAction.ActionType.ProtaState_UpdateOne.getValue());
        // A status for an unseen node gets a new entry rather than being dropped.
        ProtaState protaState = latestState.protaStates.get(protaStatus.nodeId);
        if (protaState == null) {
            protaState = new ProtaState();
            latestState.protaStates.put(protaStatus.nodeId, protaState);
        }
        protaState.protaStatus = protaStatus;
    }


    private void handleUrlReceiveDeepLinkFlow(AppAction action, AppState latestState) {
        String deeplink   = (String)action.payload.get(AppAction.ActionType.Url_ReceivedDeeplink.getValue());
        UrlRequestEvent deeplinkRequestEvent = new UrlRequestEvent( deeplink );
        EventBus.getDefault().post( deeplinkRequestEvent );

    }

    private void handleUrlOpenAppFlow(AppAction action, AppState latestState) {
        String openAppUrl = (String)action.payload.get(AppAction.ActionType.Url_OpenApp.getValue());
        // Recorded before validation, so the URL is kept even when it is rejected.
        latestState.lastOpenAppUrl = openAppUrl;


        UrlStatus urlStatus = UrlStatusBuilder.build(openAppUrl, "MASTER/MASTER");

        // Opening requires a 32-character nodeId and an appName; anything else goes to the error
        // flow.
        if (urlStatus.nodeId != null && urlStatus.nodeId.length() == 32 && urlStatus.appName != null) {
            final ProtaAppController protaAppController = this.webContainerControllerActivity.createOrRetrieveAndDisplayProtaAppController(urlStatus.nodeId, urlStatus.appName, urlStatus);
            // The app URL is loaded only from inside the manifest cache callback.
            protaAppController.downloadManifestCacheIfPossible(new AsyncGentleman.CodeBlockCallback() {
                @Override
                public void callbackCall(Object result) {
                    protaAppController.loadProtaAppUrl();

                }
            });


            this.sidebarFragment.handleOpenApp(urlStatus.nodeId, urlStatus.appName);
        }
        else {
            this.handleErrorFlow(new Exception("Missing nodeId and appName"), ErrorType.OpenApp_MissingNodeIdAppName);
        }
    }




    private void handleErrorFlow(Exception exception, ErrorType errorType) {
        if (errorType == ErrorType.OpenApp_MissingNodeIdAppName) {

        }

        if (errorType == ErrorType.CacheDownload_FailToGetManifestJson) {
        }


        if (errorType == ErrorType.CacheDownload_FailToGetStaticFiles) {
        }



    }





}
