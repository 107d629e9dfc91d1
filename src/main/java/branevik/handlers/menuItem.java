/*
 * Pairs the text a combo box shows, returned by toString, with the value behind it; the name
 * argument is not stored.
 */
package branevik.handlers;

/**
 * A combo box entry: the text it shows and the value it stands for. The name is the text again.
 */
public class menuItem{
    String text="";
    Object val=null;
    public menuItem(String text, String name, Object val){
        this.text=text;
        this.val=val;
    }
    public Object getVal(){
        return val;
    }
    public String toString(){
        return text;
    }
}
