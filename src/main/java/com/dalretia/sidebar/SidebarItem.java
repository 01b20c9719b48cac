/*
 * Serializable record for one sidebar entry: the node and app it opens, its display name,
 * last-access time and favorite flag. Items made through create get an id from a static counter
 * shared by the whole class, which SidebarController resets when it loads items.
 */
package com.dalretia.sidebar;

import com.dalretia.utility.Util;

import java.io.Serializable;
import java.util.Date;

public class SidebarItem implements Serializable {


    private static int uniqueIdGenerator = 0;

    public String nodeId;
    public String appName;
    public String cliqueVersion;
    public String displayName;

    public Date lastAccessedTime;
    public String lastAccessedTimeStr;

    int uniqueId = 0;

    public boolean isFavorite = false;

    /**
     * Lookup identity, e.g. node n1 and app mail give n1/mail; a null part appears as the text
     * null.
     */
    public String getAppKey() {
        return nodeId + "/"+appName;
    }

    public String getNiceAppName() {
        return Util.getNiceAppName( appName );
    }

    public static SidebarItem create( String nodeId, String appName ) {
        SidebarItem item = new SidebarItem();
        item.nodeId = nodeId;
        item.appName = appName;
        item.lastAccessedTime = new Date();
        item.uniqueId = SidebarItem.nextUniqueId();

        return item;
    }

    public static int nextUniqueId() {
        return uniqueIdGenerator++;
    }

    public static void resetUniqueId() {
        uniqueIdGenerator = 0;
    }

    public static SidebarItem create( String nodeId, String appName, String displayName ) {
        SidebarItem item = SidebarItem.create( nodeId, appName );
        item.displayName = displayName;
        return item;
    }
}
