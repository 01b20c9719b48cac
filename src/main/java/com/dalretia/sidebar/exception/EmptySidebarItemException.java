/*
 * Checked exception for sidebar items lacking values; the no-argument form carries a fixed
 * message.
 */
package com.dalretia.sidebar.exception;

public class EmptySidebarItemException extends Exception {
    public EmptySidebarItemException() {
        super("SidebarItem must have nodeId and appName value");
    }
    public EmptySidebarItemException(String message) {
        super("SidebarItem exception: " + message);
    }
}
