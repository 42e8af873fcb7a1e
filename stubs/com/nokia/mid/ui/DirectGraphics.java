// Stand-in for the Nokia UI API, which no registry serves: drawing with a flip or a rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Only drawImage is declared. Nokia's DirectGraphics also has triangle, polygon and pixel
     * methods.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
