package branevik;

import branevik.server.ServerStatus;

/**
 * The server's start: java -jar branevik.jar [settings file], by default prefs.XML in the working
 * folder. The server's own threads keep it running.
 */
public class BraneVik{
    public static void main(String[] args) throws Exception{
        new ServerStatus(args.length>0?args[0]:"prefs.XML");
        // The preferences window, where a display exists, is opened here.
    }
}
