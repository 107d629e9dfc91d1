/*
 * Sends each source file that passes the source filter as an AS2 message and records the reply on
 * its item. Every input item is put into the output list unchanged first, so later tasks see the
 * full set whether or not a send succeeds. For each match, prefs settings choose the recipient,
 * partner names, signing and encryption keystores and algorithms. As2Msg builds the message from
 * the local file and then posts it, and any properties the post returns are merged into the item
 * before it is logged. Any exception stops the loop, is stored in error and is logged as a
 * failure.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.server.As2Msg;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class As2Task extends Task{
    
    public As2Task(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
    }
    
    public void run() {
        try{
            newItems.addAll(items);
            for(int x=0; x<items.size(); x++){
                boolean success = false;
                Exception lastError = null;
                Start.checkStatus(tracker);
                // When "recent" is "true" the index jumps to the last element, so only the final
                // item in the list is sent, once.
                if( prefs.getProperty("recent", "").equals("true") )
                    x = items.size() - 1;
                Properties item = (Properties)items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                if( Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
                    
                    Start.checkStatus(tracker);
                    String recipientURL = prefs.getProperty("as2RecipientUrl", "http://127.0.0.1/");
                    Properties outOfBandInfo = new Properties();
                    // Parameters after '#' in the recipient URL are passed along as extra message headers
                    if( recipientURL.indexOf("#")>=0 ){
                        // Example: "base#as2-id=7&flag" leaves "base" as the post address and adds
                        // AS2-ID=7 and FLAG with an empty value; names are upper-cased and both
                        // sides are trimmed.
                        String segs[] = recipientURL.substring(recipientURL.indexOf("#")+1).split("&");
                        recipientURL = recipientURL.substring(0, recipientURL.indexOf("#"));
                        for( int i = 0; i<segs.length; i++){
                            outOfBandInfo.put(segs[i].split("=")[0].toUpperCase().trim(), segs[i].split("=").length>1 ? segs[i].split("=")[1].trim() : "");
                        }
                    }
                    
                    Properties outSideInfo = new Properties();
                    // Only the path part of the item URL is kept, and the file is read from the
                    // local file system by that path; its name is also passed to the message as
                    // the file name.
                    File in = new File(new VRL(item.getProperty("url")).getPath());
                    As2Msg as2Msg = new As2Msg();
                    // The sign and encrypt type names are lower-cased and looked up in
                    // As2Msg.algorithmLookup; a name missing from that table yields null,
                    // Integer.parseInt then throws, and the whole run ends in the catch below.
                    Object outData = as2Msg.createMessage(outSideInfo, in, prefs.getProperty("as2Compress", "false").equals("true"), Integer.parseInt(As2Msg.algorithmLookup.getProperty(prefs.getProperty("as2SignType", "sha1").toLowerCase())), prefs.getProperty("as2SignKeystoreFormat", "JKS"), prefs.getProperty("as2SignKeystorePath", "keystore"), prefs.getProperty("as2SignKeystorePassword", "changeit"), prefs.getProperty("as2SignKeyPassword", "changeit"), prefs.getProperty("as2SignKeyAlias", "myKey"), Integer.parseInt(As2Msg.algorithmLookup.getProperty(prefs.getProperty("as2EncryptType", "3des").toLowerCase())), prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), prefs.getProperty("as2EncryptKeystorePath", "keystore"), prefs.getProperty("as2EncryptKeystorePassword", "changeit"), prefs.getProperty("as2EncryptKeyAlias", "myKey"), in.getName(), outOfBandInfo);
                    
                    
                    // The post uses the recipient URL with any '#' part already removed and reuses
                    // the signing keystore settings; expect100 and as2AsyncMdn are switched on
                    // only by the exact string "true".
                    Properties inSideInfo = as2Msg.doPost(null, "", "", prefs.getProperty("expect100", "false").equals("true"), outData, prefs.getProperty("as2FromPartner", ""), prefs.getProperty("as2ToPartner", ""), prefs.getProperty("as2Subject", "AS2 Message"), prefs.getProperty("as2From", "AS2 User"), recipientURL, prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), prefs.getProperty("as2AsyncMdn", "false").equals("true"), prefs.getProperty("as2SignKeystorePath", "keystore"), prefs.getProperty("as2SignKeystorePassword", "changeit"), prefs.getProperty("as2SignKeyPassword", "changeit"), true);
                    
                    // A null reply leaves the item as it was, and it is still logged as a success
                    // below.
                    if( inSideInfo!=null )
                        item.putAll(inSideInfo);
                    
                    log(true, "true", item);
                    if( !success && lastError!=null ){
                        throw lastError;
                    }
                    
                }
            }
        }catch(Exception e){
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
