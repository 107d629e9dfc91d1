/*
 * Scales an image that ImageIO can read into a JPEG no larger than 160 pixels on its longer side,
 * keeping its proportions, and mirrors the file's absolute path under previews/. Files ImageIO
 * cannot read are logged and skipped.
 */
package branevik.server;

import branevik.handlers.Common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Makes the JPEG previews of image files, under previews/ in the working folder.
 */
public class PreviewWorker{
    /**
     * Writes a thumbnail whose longer side is 160 pixels to previews/ followed by the file's
     * absolute path and ".jpg". A file that is no image gets no preview.
     */
    public void doConvert(File f) throws Exception{
        BufferedImage img=ImageIO.read(f);
        if(img==null){
            Common.debug(0, "No preview, not an image:"+f);
            return;
        }
        int w=160;
        int h=160;
        // An 800x600 image gives 160x120, and 600x800 gives 120x160. Math.max keeps a very thin
        // image at least 1 pixel across.
        if(img.getWidth()>=img.getHeight())
            h=Math.max(1, Math.round(160f*img.getHeight()/img.getWidth()));
        else
            w=Math.max(1, Math.round(160f*img.getWidth()/img.getHeight()));
        // The RGB target has no alpha, so drawImage paints transparent areas white before the JPEG
        // is written.
        BufferedImage thumb=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g=thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        // The absolute path becomes a child of previews, so /photos/a.png becomes
        // previews/photos/a.png.jpg; its folders are made first.
        File out=new File("previews", f.getAbsolutePath()+".jpg");
        out.getParentFile().mkdirs();
        ImageIO.write(thumb, "jpg", out);
        Common.debug(0, "Preview:"+out);
    }
}
