/*
 * Keeps the ordered list of sidebar items, favorites first, and tells registered listeners about
 * each change made through its editing methods. Items come from storage through loadFromStorage,
 * which numbers them and fills display names; addItem, remove, pushToTop and updateAccessedTime
 * then edit the list in memory and fire the matching callback. Display names are filled in three
 * passes, each overriding the last: JSON cache entries under the __clpr__ prefix, then __sdbr__
 * entries, then the stored ProtaStatus for the node. reOrderItemPositionAndSaveToStorage regroups
 * favorites ahead of the rest and writes both the full list and a favorites summary to storage.
 */
package com.dalretia.sidebar;

import com.google.gson.Gson;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota_interaction.ProtaController;
import com.dalretia.prota_interaction.ProtaStatus;
import com.dalretia.utility.Constants;
import com.dalretia.utility.FileHelper;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SidebarController {

    /**
     * Live list handed out by getAllItems; reOrderItemPositionAndSaveToStorage and loadFromStorage
     * replace it with a new list, so references obtained earlier stop following it.
     */
    List<SidebarItem> sidebarItems = new ArrayList<>();

    List<SidebarControllerEventListener> listeners = new ArrayList<>();


    /**
     * List.contains uses equals, and SidebarItem defines none here, so only the same instance
     * matches. The time is updated but the position is left alone and nothing is saved.
     */
    public void updateAccessedTime(SidebarItem sidebarItem) {
        if (sidebarItems.contains(sidebarItem)) {
            int index = sidebarItems.indexOf(sidebarItem);
            sidebarItem.lastAccessedTime = new Date();
            this.notifyOnItemStateChanged(index);
        }
    }


    /**
     * Inserts right after the last favorite, or at the top when there is none. Example: favorites
     * at 0 and 1 followed by two others give insertPos 2; a list of exactly two favorites appends
     * and also reports 2; an empty list or one with no favorite inserts at 0. Display names are
     * refreshed before listeners receive the final position.
     */
    public void addItem( SidebarItem sidebarItem ) {
        int insertPos = -1;
        if ( sidebarItems.size() > 0) {
            for (int i = sidebarItems.size() - 1; i >= 0; i--) {

                if ( sidebarItems.get( i ).isFavorite ) {
                    insertPos = i;
                    break;
                }
            }
        }

        if ( insertPos >= 0 ) {
            if ( insertPos == sidebarItems.size() - 1 ) {
                sidebarItems.add( sidebarItem );
                insertPos = insertPos+1;
            }
            else {
                insertPos = insertPos+1;
                sidebarItems.add( insertPos, sidebarItem);
            }


        }
        else {
            insertPos = 0;
            sidebarItems.add( insertPos, sidebarItem );
        }

        setDisplayNames();

        this.notifyOnNewItemAdded( sidebarItem, insertPos );
    }

    /**
     * Compares app keys rather than instances and keeps scanning, so with duplicate keys the last
     * match is returned; -1 when absent.
     */
    int indexOf( SidebarItem sidebarItem ) {
        int foundIndex = -1;
        for ( int i = 0; i < sidebarItems.size(); i++ ) {
            if ( sidebarItem.getAppKey().contentEquals( sidebarItems.get( i ).getAppKey() ) ) {
                foundIndex = i;
            }
        }
        return foundIndex;
    }

    /**
     * Items sharing an app key collapse to one entry, the later item in list order winning.
     */
    Map<String, SidebarItem> getAppKeyMap() {
        HashMap<String, SidebarItem> appKeyMap = new HashMap<String, SidebarItem>();

        for ( SidebarItem item : sidebarItems ) {
            appKeyMap.put( item.getAppKey(), item );

        }
        return appKeyMap;
    }

    /**
     * Out-of-range indexes return quietly without notifying anyone.
     */
    public void remove( int index ) {

        // bound check.
        if ( index < 0 || index >= sidebarItems.size() ) {
            return;
        }

        SidebarItem sidebarItem = sidebarItems.get( index );

        // Read before removal so listeners still receive the removed item's node and app.
        String nodeId = sidebarItem.nodeId;
        String appName = sidebarItem.appName;

        sidebarItems.remove( index );
        this.notifyOnItemRemoved( index, nodeId, appName );
    }

    /**
     * Moves the item to the start of its own group, the first index whose favorite flag matches.
     * Example: in [F, F, N, N] a non-favorite goes to 2 and a favorite to 0; with no match it goes
     * to 0. The index is found before removal, and since the first match is never after the item,
     * removing it does not shift that index.
     */
    public void pushToTop( SidebarItem sidebarItem ) {
        int nextPosition = 0;
        for ( int i = 0; i < sidebarItems.size(); i++ ) {
            if ( sidebarItem.isFavorite == sidebarItems.get( i ).isFavorite ) {
                nextPosition = i;
                break;
            }
        }

        sidebarItems.remove( sidebarItem );
        sidebarItems.add( nextPosition, sidebarItem );
        this.notifyOnItemOrderChange();
    }

    public List<SidebarItem> getAllItems() {
        return this.sidebarItems;
    }

    /**
     * Stable partition: favorites keep their relative order ahead of non-favorites, which keep
     * theirs. Each favorite also yields appKey/displayName/epoch-millis, e.g. node n1, app mail,
     * no display name, time 1000 gives n1/mail//1000. Every favorite needs a non-null
     * lastAccessedTime, which create sets.
     */
    public void reOrderItemPositionAndSaveToStorage () {
        if (this.sidebarItems != null) {
            List<SidebarItem> reorderSbItems = new ArrayList<>();

            List<String> favoriteAppsInfo = new ArrayList<>();

            for ( SidebarItem sidebarItem : sidebarItems ) {
                if ( sidebarItem.isFavorite ) {
                    reorderSbItems.add( sidebarItem );
                    String displayName = sidebarItem.displayName == null ? "" : sidebarItem.displayName;
                    String accessedTime = Long.toString(sidebarItem.lastAccessedTime.getTime());
                    favoriteAppsInfo.add( sidebarItem.getAppKey() + "/" + displayName + "/" + accessedTime);
                }

            }

            for ( SidebarItem sidebarItem : sidebarItems ) {
                if ( !sidebarItem.isFavorite ) {
                    reorderSbItems.add( sidebarItem );
                }
            }
            sidebarItems = reorderSbItems;
            // The full list is saved and listeners are told before the favorites summary goes to
            // its separate file.
            FileHelper.saveObjectToStorage( Constants.FILE_SIDEBAR, sidebarItems );
            notifyOnItemsReordered();


            FileHelper.saveObjectToStorage( Constants.FILE_SIDEBAR_SHARE, favoriteAppsInfo );

        }
    }

    /**
     * Replaces the list wholesale; a null load gives an empty list, and listeners are not
     * notified. Each stored element must be a SidebarItem or the cast throws ClassCastException.
     */
    public void loadFromStorage() {
        List<Object> objectItems = FileHelper.loadObjectFromStorage( Constants.FILE_SIDEBAR );
        this.sidebarItems = new ArrayList<>();

        if ( objectItems != null ) {
            for ( Object item : objectItems ) {
                SidebarItem sbItem = ( SidebarItem )item;
                this.sidebarItems.add( sbItem );

            }
        }

        this.assignUniqueId();
        this.setDisplayNames();

    }

    /**
     * Restarts the shared static counter, so loaded items get 0 to n-1 in list order and items
     * created afterwards continue from n.
     */
    private void assignUniqueId() {
        SidebarItem.resetUniqueId();
        for ( int i = 0; i < this.sidebarItems.size(); i++ ) {
            this.sidebarItems.get( i ).uniqueId = SidebarItem.nextUniqueId();

        }
    }

    /**
     * Pass order sets precedence: a ProtaStatus display name overrides whatever the cache passes
     * chose, and nodes without one keep the cache result.
     */
    public void setDisplayNames() {
        this.fixDisplayNameBasedOnCache();

        for ( SidebarItem sbItem : sidebarItems ) {
            ProtaStatus pStatus = ProtaController.getSharedInstance().getProtaStatusFromStorage( sbItem.nodeId );

            if ( pStatus != null && pStatus.displayName != null ) {
                sbItem.displayName = pStatus.displayName;
            }
        }
    }

    /**
     * Returns the list indexes whose name the __clpr__ pass changed; an index repeats if several
     * entries match the same node. Gson parses values into untyped maps and lists, hence the
     * String casts.
     */
    private List<Integer> fixDisplayNameBasedOnCache() {
       List<Integer> changedDisplayNameIndex = new ArrayList<>();
        List<Map<String,String>> cacheMap = Storage.getAllItems();


        // Fix by Cliprop JSON Cache
        for (Map<String,String> itemEntry : cacheMap) {
            String key   = itemEntry.get("key");
            if ( key.startsWith( "__clpr__") ) {
                String   value = itemEntry.get("value");
                HashMap<String,Object> itemCache = new Gson().fromJson(value, HashMap.class);
                // Position of item within sidebarItems, the value reported in the returned list.
                int counter = 0;

                for ( SidebarItem item : sidebarItems ) {
                    String cachedDisplayName = (String)itemCache.get("displayName");
                    String cachedNodeId      = (String)itemCache.get("nodeId");
                    if ( item.nodeId.contentEquals( cachedNodeId ) ) {
                        if (item.displayName == null || item.displayName.contentEquals( cachedDisplayName ) != true) {
                            changedDisplayNameIndex.add( counter );
                        }
                        item.displayName = cachedDisplayName;
                    }
                    counter = counter + 1;
                }
            }
        }


        // Fix by `__sdbr__` JSON Cache
        for (Map<String,String> itemEntry : cacheMap) {
            String   key   = itemEntry.get("key");
            // Builds a nodeId to nodeName map from each stored list; with duplicate nodeIds the
            // later entry wins, and items whose node is absent keep their current name.
            if ( key.startsWith( "__sdbr__" ) ) {
                String value = itemEntry.get("value");
                List<Map<String,Object>> webSidebarItems = new Gson().fromJson(value, ArrayList.class);

                Map<String,String> nodeIdAndNodeNameMap = new HashMap<>();
                for ( Map<String,Object> webSidebarItem : webSidebarItems ) {
                    nodeIdAndNodeNameMap.put( (String) webSidebarItem.get("nodeId" ), (String)webSidebarItem.get("nodeName" ) );
                }

                for ( SidebarItem item : sidebarItems ) {
                    String webSidebarNodeName = nodeIdAndNodeNameMap.get( item.nodeId );
                    if ( webSidebarNodeName != null ) {
                        if ( item.displayName == null || item.displayName.contentEquals( webSidebarNodeName ) != true ) {
                            item.displayName = webSidebarNodeName;

                        }
                    }
                }
            }
        }


       return changedDisplayNameIndex;
    }


    /* Event Listener */

    public interface SidebarControllerEventListener {

        /**
         * Fired after reOrderItemPositionAndSaveToStorage, by which point the list reference has
         * changed.
         */
        void onItemsReordered();

        /**
         * insertPos is the index the item now occupies.
         */
        void onNewItemAdded( SidebarItem sbItem, int insertPos );

        /**
         * Sent after removal, so index is the former position.
         */
        void onItemRemoved( int index, String nodeId, String appName );

        void onItemStateChanged( int index );

        /**
         * Fired by pushToTop.
         */
        void onItemOrderChange();
    }

    /**
     * No duplicate check: a listener added twice hears each event twice.
     */
    public void addListener( SidebarControllerEventListener listener ) {
        this.listeners.add( listener );
    }

    public void removeListener( SidebarControllerEventListener listener ) {
        this.listeners.remove( listener );
    }

    /**
     * Iterating from the end lets a listener remove itself during its callback without another
     * listener being skipped.
     */
    void notifyOnItemsReordered() {
        for ( int i = this.listeners.size() - 1; i >= 0; i-- ) {
            this.listeners.get( i ).onItemsReordered();
        }
    }

    void notifyOnNewItemAdded( SidebarItem sbItem, int insertPos ) {
        for ( int i = this.listeners.size() - 1; i >= 0; i-- ) {
            this.listeners.get( i ).onNewItemAdded( sbItem, insertPos );
        }
    }

    void notifyOnItemRemoved( int index, String nodeId, String appName ) {
        for ( int i = this.listeners.size() - 1; i >= 0; i-- ) {
            this.listeners.get( i ).onItemRemoved( index, nodeId, appName );
        }
    }

    void notifyOnItemStateChanged( int index ) {
        for ( int i = this.listeners.size() - 1; i >= 0; i-- ) {
            this.listeners.get( i ).onItemStateChanged( index );
        }
    }

    void notifyOnItemOrderChange() {
        for ( int i = this.listeners.size() - 1; i >= 0; i-- ) {
            this.listeners.get( i ).onItemOrderChange();
        }
    }

    /**
     * Compares with the key Util.getAppkeyFrom builds, rebuilt on each iteration; getItem below
     * matches the same way and returns the first hit or null.
     */
    public boolean hasItem(String nodeId, String appName) {
        for (SidebarItem item : sidebarItems ) {
            if ( item.getAppKey().contentEquals( Util.getAppkeyFrom(nodeId, appName) ) )
                return true;

        }
        return false;
    }

    public SidebarItem getItem(String nodeId, String appName) {
        for (SidebarItem item : sidebarItems ) {
            if ( item.getAppKey().contentEquals( Util.getAppkeyFrom(nodeId, appName) ) )
                return item;

        }
        return null;
    }
}
