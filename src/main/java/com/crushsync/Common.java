/*
 * Builds a SyncObj for a URL. Only the file protocol passes, which includes bare paths, since VRL
 * treats them as files, and every SyncObj gets the prefs it is given.
 */
package com.crushsync;

import com.branevik.client.VRL;
import com.crushsync.sync.SyncObj;

import java.util.Properties;

public class Common{
    /**
     * A SyncObj for file: URLs; any other protocol throws.
     */
    public static SyncObj getSyncObj(String url, Properties prefs) throws Exception{
        String protocol = new VRL(url).getProtocol();
        if(!protocol.equalsIgnoreCase("file"))
            throw new Exception("Protocol not supported:"+protocol);
        return new SyncObj(prefs);
    }
}
