/*
 * Holds the game's fixed text (hints, intro and credits), two colour tables and font metrics, and
 * breaks marked-up strings into display lines. The static initializer fills both strings and takes
 * every metric from one system font. Code that reads fontHeight, charWidth, halfFontHeight or
 * lineHeight therefore sees values measured from that font. splitText uses the same font and
 * charWidth to decide where a line breaks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameText {
    public static final int[] colors = new int[] {10957058, 14643968, 1265626, 2792441};
    public static final int[][] colorTable = new int[][] {{
        6237440, 9525505, 11898626, 14273536, 16777065
    }, {
        6291713, 9175811, 12587278, 16470856, 16679040
    }, {
        405073, 1138583, 4958414, 7721703, 11599870
    }};
    public static final Font font;
    public static final byte fontHeight;
    public static final byte charWidth;
    public static final byte halfFontHeight;
    public static final byte lineHeight;
    public static String introText;
    public static String creditsText;
    
    /**
     * Values 0 to 5 pick a specific hint; every other value, negatives included, returns the
     * default hint, so callers may pass any counter or random number.
     */
    public static String getHintText(final int n) {
        switch (n) {
            default: {
                return "如果低于怪物等级，可以在适合地点打怪练级";
            }
            case 1: {
                return "游戏设置可以调节音量";
            }
            case 2: {
                return "游戏中0键可以快速查看任务";
            }
            case 3: {
                return "游戏中9键是否遇敌开关";
            }
            case 4: {
                return "游戏中*键可以即时保存游戏";
            }
            case 5: {
                return "飞行宝箱中可以获得顶级装备";
            }
            case 0: {
                return "关闭音乐可以使游戏更加流畅";
            }
        }
    }
    
    // '$' ends a line, '&' ends a line and indents the next; lines also wrap at maxWidth
    public static String[] splitText(final String s, final int maxWidth) {
        final Vector vector = new Vector();
        final int indentWidth = GameText.charWidth * 2;
        // The first character is always consumed as a marker and never appears in the output; only
        // '&' there indents the first line. An empty s throws from charAt(0).
        int indent = (s.charAt(0) == '&') ? indentWidth : 0;
        int start = 1;
        int lineCount = 0;
        for (int i = 1; i < s.length(); ++i) {
            if (s.charAt(i) == '$') {
                vector.addElement(s.substring(start, i));
                start = i + 1;
                lineCount++;
                indent = 0;
            }
            else if (s.charAt(i) == '&') {
                vector.addElement(s.substring(start, i));
                start = i + 1;
                lineCount++;
                indent = indentWidth;
            }
            else if (GameText.font.substringWidth(s, start, i - start + 1) + indent > maxWidth) {
                vector.addElement(s.substring(start, i));
                lineCount++;
                indent = 0;
                start = i;
            }
        }
        // Example: "$ab$cd" with a wide maxWidth yields {"ab", "cd"}; "$$" inside the text yields
        // an empty line, and a trailing '$' yields an empty last element.
        vector.addElement(s.substring(start));
        // lineCount is raised with every addElement in the loop, so total equals the vector's
        // size.
        final int total = lineCount + 1;
        final String[] array = new String[total];
        for (int j = 0; j < total; ++j) {
            array[j] = (String)vector.elementAt(j);
        }
        return array;
    }
    
    static {
        GameText.introText = "$<游戏简介>$东汉明帝时，佛教传入中国，时至北魏道武帝、明元帝时，佛教于古都洛阳兴盛一时。然太武皇帝即位后，道士寇谦之来到洛阳，大力宣扬道教“清静无为，修道成仙”的思想，深得太武帝信任，加之重臣崔浩的挑唆。公元445年，北魏太平真君六年，太武帝下诏灭佛。$$<操作说明>$方向键或2468键：$控制移动方向$确认键或5键：$确定、对话、宝箱$*键：即时保存$0键：查看任务$9键：遇敌开关$左软键：菜单$";
        GameText.creditsText = "$<游戏名称>$武神-侠客行$版本：V1.00$$<游戏开发商>$示例软件有限公司$<客服电话>$000-00000000$<客服邮箱>$support@studio.example$$";
        Font.getDefaultFont();
        // Font.getFont(0, 0, 8) requests the system face, plain style and small size; each metric
        // below is taken from it and cast to byte.
        font = Font.getFont(0, 0, 8);
        fontHeight = (byte)font.getHeight();
        // Measured on a CJK ideograph, so charWidth is the width of one full-width character;
        // splitText indents by two of them.
        charWidth = (byte)font.charWidth('\u6211');
        halfFontHeight = (byte)(GameText.fontHeight >> 1);
        lineHeight = (byte)(GameText.fontHeight + 4);
    }
}
