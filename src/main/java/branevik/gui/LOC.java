/*
 * G hands back its argument itself, null included.
 */
package branevik.gui;

/**
 * The text shown to the user. English is the only language, so the text comes back as it is.
 */
public class LOC{
    public static String G(String s){
        return s;
    }
}
