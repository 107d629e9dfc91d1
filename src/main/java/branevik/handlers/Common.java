/*
 * Static helpers for timestamped logging, wildcard matching, string and path handling, stream
 * copying, deep copies of settings trees and password hashing, plus instance methods for SSL
 * contexts and registration. Logging goes to standard output. A failure in a background stream
 * copier is logged, not thrown. CLONE and deepClone call each other to copy nested Properties and
 * Vectors level by level.
 */
package branevik.handlers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Helpers shared by the server, its jobs and its preferences.
 */
public class Common{
    /**
     * The level is not used: every message is printed after a local timestamp and a bar, and a
     * Throwable also prints its stack trace to standard output.
     */
    public static void debug(int level, Object obj){
        String line=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").format(new Date())+"|"+obj;
        System.out.println(line);
        if(obj instanceof Throwable)
            ((Throwable)obj).printStackTrace(System.out);
    }

    /**
     * Wildcard match of the whole text: * is any run of characters, ? any one character, case
     * ignored. A null or empty pattern matches everything.
     */
    public static boolean do_search(String pattern, String text, boolean unused, int start){
        // The unused flag is ignored. Both sides are upper-cased so case does not count, and
        // matching starts at index start of the text, so earlier characters are skipped.
        if(pattern==null || pattern.equals(""))
            return true;
        if(text==null)
            return false;
        return wildcard(pattern.toUpperCase(), 0, text.toUpperCase(), start);
    }

    /**
     * At a star this tries every split of the remaining text, from empty to all of it. For
     * example, A*C on ABC first tries C against BC, which fails, and then C against C, which
     * reaches both ends, so the result is true.
     */
    private static boolean wildcard(String p, int pi, String t, int ti){
        while(pi<p.length()){
            char c=p.charAt(pi);
            if(c=='*'){
                for(int x=ti;x<=t.length();x++)
                    if(wildcard(p, pi+1, t, x))
                        return true;
                return false;
            }
            if(ti>=t.length() || (c!='?' && c!=t.charAt(ti)))
                return false;
            pi++;
            ti++;
        }
        // Once the pattern is used up, it matches only if the text is used up too, so A? does not
        // match ABC.
        return ti==t.length();
    }

    /**
     * Returns s as it is when s is null or find is null or empty. Otherwise it replaces
     * non-overlapping matches left to right, so replace_str("aaa", "aa", "b") gives "ba".
     */
    public static String replace_str(String s, String find, String with){
        if(s==null || find==null || find.equals(""))
            return s;
        StringBuffer sb=new StringBuffer();
        int pos=0;
        int found;
        while((found=s.indexOf(find, pos))>=0){
            sb.append(s, pos, found).append(with);
            pos=found+find.length();
        }
        return sb.append(s.substring(pos)).toString();
    }

    /**
     * Drops "." and ".." segments so the path cannot climb above where it starts.
     */
    public static String dots(String path){
        if(path==null)
            return null;
        // The -1 limit keeps trailing empty segments, so a trailing slash survives. "a/../b/"
        // becomes "a/b/": the dropped ".." does not remove the "a" before it.
        String[] parts=path.split("/", -1);
        StringBuffer sb=new StringBuffer();
        boolean first=true;
        for(int x=0;x<parts.length;x++){
            if(parts[x].equals(".") || parts[x].equals(".."))
                continue;
            if(!first)
                sb.append("/");
            sb.append(parts[x]);
            first=false;
        }
        return sb.toString();
    }

    public static String all_but_last(String path){
        // Keeps everything through the last slash, so /a/b.txt gives /a/. With no slash,
        // lastIndexOf is -1 and the result is empty.
        return path.substring(0, path.lastIndexOf("/")+1);
    }

    public static String last(String path){
        // Text after the last slash, or the whole string when there is none; /a/b.txt gives b.txt.
        return path.substring(path.lastIndexOf("/")+1);
    }

    /**
     * Decodes %xx escapes only; a plus stays a plus.
     */
    public static String url_decode(String s){
        try{
            java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();
            for(int x=0;x<s.length();x++){
                char c=s.charAt(x);
                // A percent sign needs two characters after it, so %20 becomes a space and a
                // percent sign near the end stays as it is. A non-hex pair makes parseInt throw,
                // and the whole input comes back undecoded.
                if(c=='%' && x+2<s.length()){
                    out.write(Integer.parseInt(s.substring(x+1, x+3), 16));
                    x+=2;
                }else
                    out.write(String.valueOf(c).getBytes("UTF8"));
            }
            // Other characters were written as UTF-8 bytes, so decoding the whole buffer as UTF-8
            // gives them back and joins escaped bytes into multi-byte characters.
            return new String(out.toByteArray(), "UTF8");
        }catch(Exception e){
            return s;
        }
    }

    public static String encode64(String s){
        try{
            // On an encoding failure an empty string comes back.
            return java.util.Base64.getEncoder().encodeToString(s.getBytes("UTF8"));
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Copies in 32 KiB chunks until read returns -1. The finally closes the streams asked for even
     * when a read or write throws.
     */
    public static void copyStreams(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws java.io.IOException{
        try{
            byte[] b=new byte[32768];
            int bytesRead=0;
            while((bytesRead=in.read(b))>=0){
                if(bytesRead>0)
                    out.write(b, 0, bytesRead);
            }
            out.flush();
        }finally{
            if(closeIn)
                in.close();
            if(closeOut)
                out.close();
        }
    }

    public static void streamCopier(InputStream in, OutputStream out){
        streamCopier(in, out, true);
    }

    /**
     * Copies to the end of the input, then closes both streams; async runs it on a new thread.
     */
    public static void streamCopier(final InputStream in, final OutputStream out, boolean async){
        // On failure the error is logged and both streams are closed again quietly. Nothing
        // reaches the caller, so a failed copy shows only in the log.
        Runnable r=new Runnable(){
            public void run(){
                try{
                    copyStreams(in, out, true, true);
                }catch(Exception e){
                    debug(2, e);
                    try{in.close();}catch(Exception ee){}
                    try{out.close();}catch(Exception ee){}
                }
            }
        };
        // With async false the copy runs on the caller's thread and returns when it is done.
        if(async)
            new Thread(r).start();
        else
            r.run();
    }

    /**
     * Deep copy of a tree of Properties and Vectors; other values are shared.
     */
    public static Object CLONE(Object obj){
        if(obj instanceof Properties){
            Properties p=new Properties();
            deepClone(p, (Properties)obj);
            return p;
        }else if(obj instanceof Vector){
            Vector v=new Vector();
            for(int x=0;x<((Vector)obj).size();x++)
                v.addElement(CLONE(((Vector)obj).elementAt(x)));
            return v;
        }
        // Strings and other leaves are returned as they are, so a mutable leaf object stays shared
        // between the copy and the source.
        return obj;
    }

    /**
     * Adds into the existing to: keys of to that from lacks stay, and keys in both are
     * overwritten.
     */
    public static void deepClone(Properties to, Properties from){
        Enumeration keys=from.keys();
        while(keys.hasMoreElements()){
            Object key=keys.nextElement();
            to.put(key, CLONE(from.get(key)));
        }
    }

    /**
     * Each character is drawn with Math.random from 62 letters and digits; len 0 gives an empty
     * string.
     */
    public static String makeBoundary(int len){
        String chars="1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String s="";
        for(int x=0;x<len;x++)
            s+=chars.charAt((int)(Math.random()*chars.length()));
        return s;
    }

    public static boolean machine_is_windows(){
        // A case-insensitive prefix test on os.name; a missing property gives false.
        return System.getProperty("os.name", "").toUpperCase().startsWith("WINDOWS");
    }

    /**
     * On macOS runs "chmod flags 775 path"; elsewhere it does nothing.
     */
    public static void updateOSXInfo(String path, String flags){
        if(!System.getProperty("os.name", "").toUpperCase().startsWith("MAC"))
            return;
        try{
            // The array form runs chmod without a shell, so spaces in path need no quoting.
            // waitFor blocks until chmod ends, and a failure is only logged.
            Runtime.getRuntime().exec(new String[]{"chmod", flags, "775", path}).waitFor();
        }catch(Exception e){
            debug(1, e);
        }
    }

    /**
     * "SHA256:" and the Base64 of the SHA-256 of the UTF-8 password.
     */
    public static String encode_pass(String pass){
        try{
            // The same password always gives the same string, which lets ServerSession.verify_user
            // compare the stored and entered values for equality. A null pass throws inside the
            // try, so an empty string comes back.
            return "SHA256:"+java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pass.getBytes("UTF8")));
        }catch(Exception e){
            return "";
        }
    }

    /**
     * "builtin" names the JKS keystore shipped in the jar. acceptAnyCert trusts any peer
     * certificate; otherwise the JVM's default trust applies and truststore is not read.
     */
    public SSLContext getSSLContext(String keystore, String truststore, String keystorePass, String keyPass, String protocol, boolean needClientAuth, boolean acceptAnyCert) throws Exception{
        // Keys come from a JKS store, either the named file or the builtin.jks resource. The store
        // is loaded with keystorePass and its key is unlocked with keyPass. When tms stays null,
        // SSLContext.init falls back to the default trust managers.
        KeyStore ks=KeyStore.getInstance("JKS");
        InputStream in=keystore.equals("builtin")?Common.class.getResourceAsStream("/builtin.jks"):new FileInputStream(keystore);
        try{
            ks.load(in, keystorePass.toCharArray());
        }finally{
            in.close();
        }
        KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyPass.toCharArray());
        TrustManager[] tms=null;
        if(acceptAnyCert){
            tms=new TrustManager[]{new X509TrustManager(){
                public void checkClientTrusted(X509Certificate[] chain, String authType){
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType){
                }
                public X509Certificate[] getAcceptedIssuers(){
                    return new X509Certificate[0];
                }
            }};
        }
        SSLContext sc=SSLContext.getInstance(protocol);
        sc.init(kmf.getKeyManagers(), tms, new SecureRandom());
        return sc;
    }

    /**
     * No registration code can be checked here, so registering changes nothing.
     */
    public boolean register(String name, String email, String code){
        return false;
    }

    /**
     * No registration code can be checked here: every feature is refused for every code.
     */
    public String getRegistrationAccess(String feature, String code){
        return "0";
    }
}
