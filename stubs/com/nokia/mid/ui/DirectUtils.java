// Stand-in for the Nokia UI API, which no registry serves: DirectGraphics drawn through MIDP 2.0
// Graphics.drawRegion with Sprite transforms, and filled mutable images.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /** Nokia rotations turn counter-clockwise, Sprite's clockwise. */
    static int transform(int manipulation) {
        // Only single flags are mapped. A sum such as FLIP_HORIZONTAL plus ROTATE_90, which
        // Nokia's drawImage accepts, falls to TRANS_NONE here.
        switch (manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case DirectGraphics.ROTATE_90:
                return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return Sprite.TRANS_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    /** A mutable image filled with the colour (MIDP images drawn into have no alpha). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // The alpha byte is dropped, so a transparent colour fills opaque. Nokia's createImage
        // keeps the alpha.
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
