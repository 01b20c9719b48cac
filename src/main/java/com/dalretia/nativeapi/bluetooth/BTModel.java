/*
 * Holds a Bluetooth device's identifier and name as package-private fields.
 */
package com.dalretia.nativeapi.bluetooth;

public class BTModel {

	String identifier;
	String name;
	
	public BTModel(String ident, String name){
		this.identifier = ident;
		this.name = name;
	}
}
