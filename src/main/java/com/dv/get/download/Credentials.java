/*
 * Plain holder of one per-host record; AuthStore keeps these in two lists and Session maps each
 * field to a JSON key.
 */
package com.dv.get.download;

/**
 * One per-host entry: the site settings edited in ASite (list 0 of AuthStore) or an HTTP login
 * stored by Web (list 1). A stored 0 or "" means "use the preferences default".
 */
public class Credentials {
    public String hostName = "", localPath = "", pathUri = "", userAgent = "", user = "", password = "";
    public int loadLevel, threadCount, speedLimit, optionMode;
    public boolean autoRetry, wifiOnly;
}
