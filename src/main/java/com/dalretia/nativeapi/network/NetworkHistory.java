package com.dalretia.nativeapi.network;

import android.net.NetworkInfo;

public class NetworkHistory {

	/**
	 * Network type
	 */
	private int mType;

	/**
	 * Network Info
	 */
	private NetworkInfo mInfo;
	
	/**
	 * Extra Network Info
	 */
	private int mExtraInfo;

	/** 
	 * Constructor 
	 * @param type
	 * @param info
	 */
	public NetworkHistory(int type, NetworkInfo info) {
		mType = type;
		mInfo = info;
	}

	/** 
	 * Constructor 
	 * @param type
	 * @param info
	 * @param extraInfo
	 */
	public NetworkHistory(int type, NetworkInfo info, int extraInfo) {
		mType = type;
		mInfo = info;
		mExtraInfo = extraInfo;
	}

	/**
	 * Returns network type
	 * @return
	 */
	public int getType() {
		return mType;
	}

	/**
	 * Returns network info
	 * @return
	 */
	public NetworkInfo getInfo() {
		return mInfo;
	}
	
	/**
	 * Returns extra info of network
	 * @return
	 */
	public int getExtraInfo() {
		return mExtraInfo;
	}
}
