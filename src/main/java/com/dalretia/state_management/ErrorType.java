/*
 * Failure kinds passed to AppStore.dispatchError and its error flow.
 */
package com.dalretia.state_management;

public enum  ErrorType {

    CacheDownload_FailToGetManifestJson,
    CacheDownload_FailToGetStaticFiles,

    OpenApp_MissingNodeIdAppName,


}
