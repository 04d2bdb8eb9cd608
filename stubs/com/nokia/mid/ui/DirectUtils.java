// Stand-in for Nokia UI com.nokia.mid.ui.DirectUtils, drawing through the RenderTarget.
package com.nokia.mid.ui;

import com.engine.midp.graphics.RenderTarget;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(RenderTarget g) {
        return g::drawImage;
    }
}
