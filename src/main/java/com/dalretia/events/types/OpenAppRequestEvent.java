/*
 * Builds a URL request event for opening an app on a node, and keeps the node id, app name and URL
 * status for handlers to read.
 */
package com.dalretia.events.types;

import com.dalretia.utility.Util;
import com.dalretia.web_controllers.urlstatus.UrlStatus;

public class OpenAppRequestEvent extends UrlRequestEvent {

    String nodeId;
    String appName;
    UrlStatus urlStatus;

    public OpenAppRequestEvent(String nodeId, String appName, UrlStatus urlStatus) {
        // The URL is built before the fields are set, from the node's fingerprint token and the
        // extra queries of urlStatus, so urlStatus must not be null.
        super(Util.getProtaCasUrlString(nodeId, appName, Util.getFingerPrintToken(nodeId), null,
                                        urlStatus.extraQueriesFromOriginalUrlQueries));

        this.nodeId = nodeId;
        this.appName = appName;
        this.urlStatus = urlStatus;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getAppName() {
        return appName;
    }

    public UrlStatus getUrlStatus() {
        return urlStatus;
    }
}
