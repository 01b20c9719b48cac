/*
 * Plain mutable record of one node's status, keyed by nodeId in ProtaController's map and in
 * storage.
 */
package com.dalretia.prota_interaction;

public class ProtaStatus  {
    public String nodeId;
    public String displayName;
    public String state;
    public String cliqueVersion;
    public String serverId;
    public String host;
    public String casHost;
    public int port;
}
