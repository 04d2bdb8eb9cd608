// Stand-in for Nokia UI com.nokia.mid.ui.DirectUtils, drawing through the Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return g::drawImage;
    }
}
