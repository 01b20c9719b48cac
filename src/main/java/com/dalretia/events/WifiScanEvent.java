/*
 * Wraps a list of Wi-Fi scan results, given at construction, so they travel as one event object.
 */
package com.dalretia.events;

import android.net.wifi.ScanResult;

import java.util.List;

public class WifiScanEvent {
    private List<ScanResult> mScanResult = null;

    public WifiScanEvent(List<ScanResult> result){
        mScanResult = result;
    }

    public List<ScanResult> getResult(){
        return mScanResult;
    }
}
