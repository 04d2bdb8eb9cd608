// Stand-in for Nokia UI com.nokia.mid.ui.DirectGraphics: flipped image drawing.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** manipulation 0x2000 flips the whole image horizontally, 0x4000 vertically (0x6000 both); then anchored. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
