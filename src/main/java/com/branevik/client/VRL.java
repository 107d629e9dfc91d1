package com.branevik.client;

/**
 * A URL as the file access code uses it. A bare path is a file URL.
 */
public class VRL{
    String protocol="file";
    String path="";
    String url="";
    public VRL(String url){
        this.url=url;
        int colon=url.indexOf(":");
        // One letter before the colon is a Windows drive, not a protocol.
        if(colon>1 && url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")){
            protocol=url.substring(0, colon);
            path=url.substring(colon+1);
        }else
            path=url;
        if(protocol.equalsIgnoreCase("file")){
            // file:///a/b, file://a/b and file:/a/b all give /a/b
            while(path.startsWith("//"))
                path=path.substring(1);
        }else if(path.startsWith("//")){
            // A host with nothing after it gives the path "/".
            int slash=path.indexOf("/", 2);
            path=slash<0?"/":path.substring(slash);
        }
    }
    public String getProtocol(){
        return protocol;
    }
    public String getPath(){
        return path;
    }
    public String toString(){
        if(protocol.equalsIgnoreCase("file"))
            return "file://"+path;
        return url;
    }
}
