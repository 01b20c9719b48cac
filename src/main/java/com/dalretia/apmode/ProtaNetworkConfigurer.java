package com.dalretia.apmode;

import android.net.wifi.WifiManager;

import com.dalretia.nativeapi.util.NetworkUtil;
import com.dalretia.prota_interaction.ApModeEndpoint;
import com.dalretia.prota_interaction.PSEndpoint;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.ProtaHost;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AP Mode를 통한 프로타 디바이스에 네트워크 설정 기능 제어 클래스
 * */
public class ProtaNetworkConfigurer {
    private static ProtaNetworkConfigurer sharedInstance;

    /**
     * Progress is count*100/CHECK_LIMIT, so 10 checks give 25%. Failure is reported after 40
     * checks about 2 s apart, which is about 80 s plus request time.
     */
    private final int CHECK_LIMIT = 40;              //연결 상태 체크 최대 카운트
    private final int CHECK_DELAY_SHORT = 2000;      //연결 상태를 체크할 짧은 딜레이 값 (ms)
    private final int CHECK_DELAY_LONG = 3000;       //연결 상태를 체크할 긴 딜레이 값 (ms)

    /**
     * Flow is Idle to NeedConnect to Connecting, then a result state. stop() always returns to
     * Idle.
     */
    private enum StateType {
        Idle, NeedConnect, Connecting, ResultOk, ResultDeny, ResultFailed
    }

    private StateType curState = StateType.Idle;     //현재 상태
    private ApModeEndpoint endpoint;                 //AP Mode 엔드포인트를 통한 네트워크 정보 설정 요청을 위한 객체
    private WifiManager wifiManager;                 //와이파이 재연결을 위한 객체
    private OnProtaNetworkConfigureEventListener callback;                                    //이벤트 호출을 위한 콜백 객체
    private ArrayList<Timer> connectionCheckTimers = new ArrayList<Timer>();                  //연결상태 체크가 진행될 타이머 목록
    private String protaId = "";                     //프로타 ID
    private String ssid = "";                        //연결하기 위한 공유기의 SSID
    private String password = "";                    //연결하기 위한 공유기의 패스워드
    private String pspaceRedirectUrl;                //연결 완료 후 리다이렉션할 url
    private int connectionCheckCount = 0;            //상태 체크 카운트
    /**
     * Volatile because timer threads read it in startConnectionCheck and in the check callback.
     */
    private volatile boolean isStopped = true;       //전체 상태 제어 플래그

    /**
     * 싱글톤 객체 제공자
     * @return 객체 반환
     * */
    public static ProtaNetworkConfigurer getSharedInstance() {
        if(sharedInstance == null){
            sharedInstance = new ProtaNetworkConfigurer();
        }

        return sharedInstance;
    }

    /**
     * AP 모드를 통한 네트워크 설정 시도를 제어하기 위한 콜백 정의
     * */
    public interface OnProtaNetworkConfigureEventListener {
        /**
         * 설정 진행시 퍼센트 값을 반환함
         * @param percent 퍼센트 값 반환
         * */
        void onProgressUpdated(int percent);

        /**
         * 설정 완료시 호출
         * @param protaId 프로타 ID
         * @param pspaceRedirectUrl 연결된 후 리다이렉션 URL
         * */
        void onConnected(String protaId, String pspaceRedirectUrl);

        /**
         * 연결 실패시 호출 (이후에도 상태 체크는 계속됨)
         * @param ssid 네트워크 SSID
         * */
        void onFailedConnect(String ssid);

        /**
         * 네트워크 설정 요청이 거부되었을 경우 호출
         * @param ssid 네트워크 SSID
         * */
        void onDeniedConnect(String ssid);
    }

    /**
     * 연결 상태 확인 결과 전달을 위한 콜백 정의
     * */
    public interface OnCheckConnectionEventListener {
        /**
         * 결과 상태를 반환함
         * @param isConnected 접속 여부
         * */
        void onChecked(boolean isConnected);
    }

    /**
     * 네트워크 설정 시작
     * @param protaId 프로타 ID
     * @param ssid 네트워크 SSID
     * @param password 네트워크 패스워드
     * @param wifiManager 네트워크 매니저 핸들러
     * */
    public void start(String protaId, String ssid, String password, WifiManager wifiManager, OnProtaNetworkConfigureEventListener callback) {
        // Cleared before the running check, so a repeat start during an attempt re-enables checks
        // without reinitializing.
        isStopped = false;
        if(!isRunning()){
            initialize(protaId, ssid, password, wifiManager, callback);
            setState(StateType.NeedConnect);
            endpoint.resume();
        }
    }

    /**
     * 네트워크 설정 멈춤
     * */
    public void stop(){
        // Set first so that a check already in flight returns without changing state or scheduling
        // another check.
        isStopped = true;
        stopConnectionCheck();
        // Needs start() to have run once, since endpoint is only assigned in initialize().
        endpoint.stop();
        setState(StateType.Idle);
    }

    /**
     * 현재 동작여부를 확인
     * @return 동작 여부에 따른 true / false 값 반환
     * */
    public boolean isRunning(){
        // Result states count as not running, so start() can begin a new attempt after any result.
        return curState != null && (curState == StateType.NeedConnect || curState == StateType.Connecting);
    }

    /**
     * 연결 확인 중인지 여부를 확인
     * @return 동작 여부에 따른 true / false 값 반환
     * */
    public boolean isConnecting(){
        return curState != null && curState == StateType.Connecting;
    }

    /**
     * 상태 변경 요청
     * @param state 상태 값
     * */
    private void setState(StateType state){
        // Handlers run only on a real change. curState is assigned before the handler because
        // handlers call setState again, for example NeedConnect leads to Connecting.
        boolean isChanged = true;
        if(curState == state){
            isChanged = false;
        }

        curState = state;
        if(isChanged){
            handleStateChanged(curState);
        }
    }

    /**
     * 현재 상태 리턴
     * @return 상태 값
     * */
    private StateType getState(){
        return curState;
    }

    /**
     * 상태 변경시 액션 처리
     * @param state 진입할 상태 값
     * */
    private void handleStateChanged(StateType state){
        if(state == StateType.Idle){
            handleIdleState();
        } else if(state == StateType.NeedConnect){
            handleNeedConnectState();
        } else if(state == StateType.Connecting){
            handleConnectingState();
        } else if(state == StateType.ResultOk){
            handleResultOkState();
        } else if(state == StateType.ResultDeny){
            handleResultDenyState();
        } else if(state == StateType.ResultFailed){
            handleResultFailedState();
        }
    }

    /**
     * 아이들 모드에서의 상태 처리
     * */
    private void handleIdleState(){
        // ssid and password are kept; only the device ID, the redirect URL and the counter are
        // reset.
        stopConnectionCheck();
        protaId = "";
        pspaceRedirectUrl = "";
        connectionCheckCount = 0;
    }

    /**
     * 네트워크 요청이 필요한 상태 처리
     * */
    private void handleNeedConnectState(){
        // Resets the counter so that progress restarts at 0% for every attempt.
        connectionCheckCount = 0;
        configureNetwork(ssid, password);
    }

    /**
     * 네트워크 설정 요청 후, 체크가 진행되는 상태 처리
     * */
    private void handleConnectingState(){
        startConnectionCheck(CHECK_DELAY_SHORT);
    }

    /**
     * 성공적 네트워크 요청 조건에 의한 처리
     * */
    private void handleResultOkState(){
        stopConnectionCheck();
        callback.onConnected(protaId, pspaceRedirectUrl);
    }

    /**
     * 거부된 네트워크 요청에 의한 처리
     * */
    private void handleResultDenyState(){
        stopConnectionCheck();
        callback.onDeniedConnect(ssid);
    }

    /**
     * 연결 실패 시 처리
     * */
    private void handleResultFailedState(){
        stopConnectionCheck();
        callback.onFailedConnect(ssid);
    }

    /**
     * 상태값 초기화
     * @param protaId 프로타 ID
     * @param ssid 네트워크 SSID
     * @param password 네트워크 패스워드
     * @param wifiManager 네트워크 매니저 핸들러
     * */
    private void initialize(String protaId, String ssid, String password, WifiManager wifiManager, OnProtaNetworkConfigureEventListener callback){
        this.protaId = protaId;
        this.ssid = ssid;
        this.password = password;
        this.wifiManager = wifiManager;
        this.callback = callback;
        this.endpoint = ApModeEndpoint.getSharedInstance();
        // The callback reads the protaId field when it runs, not the argument. Configured nodes
        // get the node URL, others the FTL URL template.
        endpoint.isConfiguredNode(new PSEndpoint.EndpointResult() {
            @Override
            public void onResult(Object data, Error error) {
                boolean isConfigured = (boolean)data;
                if(isConfigured){
                    pspaceRedirectUrl = String.format(Constants.PROTA_URL_WITH_NODE_ID_TEMPLATE, ProtaHost.getHost(), ProtaNetworkConfigurer.this.protaId);
                } else {
                    pspaceRedirectUrl = String.format(Constants.PROTA_FTL_URL_WITH_NODE_ID_TEMPLATE, ProtaHost.getHost(), ProtaNetworkConfigurer.this.protaId);
                }
            }
        });
        // Drops timers left from an earlier attempt.
        stopConnectionCheck();
    }

    /**
     * 네트워크 설정 호출
     * @param ssid 네트워크 SSID
     * @param password 네트워크 패스워드
     * */
    private void configureNetwork(String ssid, String password){
        endpoint.connectNetwork(ssid, password, new PSEndpoint.EndpointResult() {
            @Override
            public void onResult(Object data, Error error) {
                // Only an error reply changes state here. Success is decided later by polling the
                // host.
                if(error != null){
                    setState(StateType.ResultFailed);
                }
            }
        });

        // Only whether the password is non-null is logged, never its value.
        FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_AP_MODE_VIEW_TRIED_CONNECT, "ssid", ssid, "hasPassword", (password != null) ? "true" : "false");

        if(wifiManager != null){
            // Makes the phone rejoin Wi-Fi, so the later state checks run over a new connection.
            wifiManager.disconnect();
            wifiManager.reconnect();
        }

        // Set without waiting for the connectNetwork reply. A later error reply moves the state to
        // ResultFailed.
        setState(StateType.Connecting);
    }

    /**
     * 접속상태 체크 시작
     * @param delay 접속 확인을 위한 지연 타임 (ms)
     * */
    private synchronized void startConnectionCheck(int delay){
        // Keeps at most one pending check.
        stopConnectionCheck();

        if(!isStopped){
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each Timer is single-use. Cancelling it inside its own task lets this run
                    // finish and then ends its thread.
                    timer.cancel();
                    // Runs on the timer thread. The HTTP request and all listener callbacks from
                    // the checks happen off the caller's thread.
                    handleChecker();
                }
            };

            timer.schedule(timerTask, delay);
            connectionCheckTimers.add(timer);
        }
    }

    /**
     * 접속상태 체크 멈춤
     * */
    private synchronized void stopConnectionCheck(){
        if(connectionCheckTimers != null && connectionCheckTimers.size() > 0){
            for(Timer timer : connectionCheckTimers){
                timer.cancel();
            }

            connectionCheckTimers.clear();
        }
    }

    /**
     * 상태 체크를 통한 단계 및 진행
     * */
    private void handleChecker(){
        checkConnection(new OnCheckConnectionEventListener() {
            @Override
            public void onChecked(boolean isConnected) {
                // Results that arrive after stop() are dropped.
                if(isStopped){
                    return;
                }
                connectionCheckCount += 1;
                // Example: 20 checks give 50%. The count keeps rising after 40, and min holds the
                // value at 100.
                callback.onProgressUpdated(Math.min(connectionCheckCount*100 / CHECK_LIMIT, 100));
                if(isConnected){
                    setState(StateType.ResultOk);
                } else {
                    if(connectionCheckCount < CHECK_LIMIT){
                        startConnectionCheck(CHECK_DELAY_SHORT);
                    } else {
                        // onFailedConnect fires only once. Polling then continues every 3 s, and a
                        // later success still reaches ResultOk.
                        if(curState != StateType.ResultFailed){
                            setState(StateType.ResultFailed);
                        }

                        // Must come after setState, because entering ResultFailed calls
                        // stopConnectionCheck.
                        startConnectionCheck(CHECK_DELAY_LONG);
                    }
                }
            }
        });
    }

    /**
     * 접속 상태 체크. 프로타 호스트에서 노드 상태를 조회하여 configure 또는 ready 상태인지 확인함
     * @param callback 콜백 객체
     * */
    private void checkConnection(OnCheckConnectionEventListener callback){
        // The random 4-character suffix means no two checks request the same URL.
        String url = String.format(Constants.PROTA_NODE_STATE_URL_TEMPLATE, ProtaHost.getHost(), protaId, Util.generateRandomStringWithLength(4));
        String result = NetworkUtil.requestGet(url);
        FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_AP_MODE_VIEW_CHECKED_PROTA_STATE, "nodeId", protaId, "request", url, "state", (result != null) ? result : "null");

        // Only "configure" or "ready" counts as connected. A null or any other reply counts as not
        // connected.
        if(result != null && (result.equals("configure") || result.equals("ready"))){
            callback.onChecked(true);
        } else {
            callback.onChecked(false);
        }
    }
}
