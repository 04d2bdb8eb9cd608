// Stand-in for Nokia UI com.nokia.mid.ui.DirectUtils, drawing through the RenderTarget's AWT graphics.
package com.nokia.mid.ui;

import com.engine.midp.graphics.RenderTarget;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(RenderTarget g) {
        return (img, x, y, anchor, manipulation) -> {
            int w = img.getWidth(), h = img.getHeight();
            if ((anchor & 1) != 0) {
                x -= w / 2;
            } else if ((anchor & 8) != 0) {
                x -= w;
            }
            if ((anchor & 2) != 0) {
                y -= h / 2;
            } else if ((anchor & 32) != 0) {
                y -= h;
            }
            boolean flipX = (manipulation & 0x2000) != 0, flipY = (manipulation & 0x4000) != 0;
            g.awt.drawImage(img.awt, flipX ? x + w : x, flipY ? y + h : y, flipX ? x : x + w, flipY ? y : y + h,
                    0, 0, w, h, null);
        };
    }
}
