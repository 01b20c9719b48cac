/*
 * Resolves the host for the space address: a "host" entry in the stored beta-mode JSON config
 * wins, otherwise Constants.PROTA_HOST. The HTTPS address is rebuilt from it on every call.
 */
package com.dalretia.web_controllers;

import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import java.util.Map;

public class ProtaHost {

    public static String getHost() {
        Object betaConfig = Storage.loadCustomObject(Constants.BETA_MODE_STORAGE_CONFIG_KEY, Object.class);
        if(betaConfig != null) {
            Map<String, String> betaConfigMap = Util.fromJson(betaConfig.toString(), Map.class);
            String betaHostAddress = betaConfigMap.get("host");

            if(betaHostAddress != null) {
                return betaHostAddress;
            }
        }

        return Constants.PROTA_HOST;
    }

    public static String getProtaSpaceHttpAddress() {
        return "https" + "://" + getHost();
    }
}
