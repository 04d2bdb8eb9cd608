import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * The enemy kinds. File layout: u8 kind count; per kind a UTF name, an s8 sprite id (/n/<id>)
 * and seven s16 values at level 1: hp, attack, defence, speed, exp, money, soul (历练).
 */
public final class BattleSkills {
    public static String[] names;
    public static byte[] spriteIds;
    public static short[][] stats;

    public static void load(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.v("/d/" + name + ".hy"));
            int count = stream.readUnsignedByte();
            names = new String[count];
            spriteIds = new byte[count];
            stats = new short[count][7];
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                spriteIds[i] = stream.readByte();
                for (int j = 0; j < 7; j++) {
                    stats[i][j] = stream.readShort();
                }
            }
            stream.close();
        } catch (IOException e) {
        }
    }
}
