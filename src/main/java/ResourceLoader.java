/*
 * Loads the game's resources from bundled files opened through MIDPHelper.v and keeps them in
 * static fields that other classes read directly. Images come either as plain PNG files or in a
 * packed form that is rebuilt into PNG bytes, with a CRC-32 computed for the header. Sprites are
 * parsed from ".hy" files together with a packed image. loadStageInfo fills the parallel object
 * arrays that loadObjects then turns into sprites, so it must run first; unloadObjects and
 * unloadLevel clear them again. Music goes through one shared Player that playMusic creates and
 * stopMusic closes, and most failures are swallowed, leaving null or unchanged fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ResourceLoader {

    /**
     * Filled by loadTables: a list of rows, and each row can have a different length.
     */
    public static short[][] shortTable;
    public static byte[] byteTable;

    public static Image imageY;
    public static Image imageN;
    public static Image imageR;
    public static Image cornerImage;
    public static Image panelBackground;
    public static Image markerImage;
    public static Image imageMon;
    public static Image arrowImage;
    public static Image travelMapImage;
    public static Image[] labelImages = new Image[5];

    public static Sprite[] destinationSprites;

    /**
     * Set by loadObjects; unloadObjects uses it as the upper bound when it clears object sprites
     * and does not reset it.
     */
    public static int objectCount = 0;
    public static Sprite[] objectSprites;
    /**
     * Maps each object index to the sprite slot it uses in objectSprites, and is then replaced by
     * the result of MathUtil.sortByY.
     */
    public static int[] objectSlots;
    public static byte[] objectTypes;
    public static short[][] objectPositions;
    public static byte[][] objectCodes;
    public static Sprite bubbleSprite;
    public static Sprite effectSprite;
    public static Sprite overlaySprite;
    public static Sprite bonusSprite;
    public static Sprite spareSprite;
    public static Sprite auxSprite;

    /**
     * These three constants are written big-endian by writeInt into rebuilt images; chunkTypeC
     * also begins the 17 header bytes whose CRC is computed.
     */
    private static int chunkTypeA = -1991225785;
    private static int chunkTypeB = 218765834;
    private static int chunkTypeC = 1229472850;

    /**
     * Shared by every loadPackedImage call and set back to null only after a successful load.
     */
    public static DataInputStream dataStream = null;
    /**
     * The CRC lookup table is built once, on the first crc32 call, and crcTableReady records that
     * it exists.
     */
    private static long[] crcTable = new long[256];
    private static int crcTableReady = 0;
    public static byte musicTrack = 1;
    /**
     * Zero means music is off; any other value is multiplied by 12 to give the VolumeControl
     * level.
     */
    public static byte musicVolumeLevel = 0;
    public static Player player = null;

    public static Image loadPng(String path) {
        Image result = null;
        try {
            // Returns null if the resource is missing or cannot be decoded.
            result = Image.createImage(path + ".png");
        } catch (Exception ex) {
        }
        return result;
    }

    // Rebuilds a PNG from the packed file: signature, IHDR, palette and image data, IEND.
    public static Image loadPackedImage(String path) {
        byte[] buf = new byte[4];
        Image result;
        try {
            InputStream is = MIDPHelper.v(path + ".p");
            dataStream = new DataInputStream(is);
            dataStream.readFully(buf); // length of the stored data
            // The masks remove the sign extension of negative bytes and build a big-endian length;
            // for example, the bytes 00 00 01 2C give 300.
            int dataLength = buf[0] << 24 & -16777216 | buf[1] << 16 & 16711680 | buf[2] << 8 & 65280
                    | buf[3] & 255;

            int width = dataStream.readShort();
            int height = dataStream.readShort();
            int depth = dataStream.readByte() & 0xFF;
            // The stream is read in order: 4-byte length, width and height as shorts, then one
            // unsigned palette entry count.
            int payloadSize = depth * 3;

            // The array holds 41 fixed bytes before the stored data and 12 after it. With
            // dataLength 300 the array has 348 bytes, and readFully fills offsets 41 to 335 with
            // 295 bytes from the file.
            byte[] png = new byte[dataLength + 48];
            dataStream.readFully(png, 41, png.length - 41 - 12);

            writeInt(png, 0, chunkTypeA);
            writeInt(png, 4, chunkTypeB);
            writeInt(png, 8, 13);
            writeInt(png, 12, chunkTypeC);
            writeInt(png, 16, width);
            writeInt(png, 20, height);
            png[24] = 8;
            // Offsets 12 to 28 must match the 17 bytes that buildHeader returns, because the
            // checksum at offset 29 is computed over that separate copy and not over png itself.
            writeInt(png, 25, 50331648);
            byte[] header = buildHeader(width, height);
            writeInt(png, 29, (int) crc32(header, header.length));
            // Three bytes per entry, so 16 entries write 48.
            writeInt(png, 33, payloadSize);
            writeInt(png, 37, 1347179589);
            // The last 12 bytes are a zero length, a chunk type and a fixed checksum. A
            // zero-length chunk needs no computed CRC.
            writeInt(png, png.length - 12, 0);
            writeInt(png, png.length - 8, 1229278788);
            writeInt(png, png.length - 4, -1371381630);

            result = Image.createImage(png, 0, png.length);
            dataStream.close();
            dataStream = null;
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    private static byte[] readSizedBytes(String path) {
        byte[] result = null;
        try {
            InputStream is = MIDPHelper.v(path);
            // Reads a 4-byte big-endian length prefix, then exactly that many bytes. Any failure
            // returns null.
            int len = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16 | (is.read() & 0xff) << 8
                    | is.read() & 0xff;
            result = new byte[len];
            new DataInputStream(is).readFully(result);
            is.close();
            System.gc();
        } catch (Exception ex) {
        }
        return result;
    }

    private static byte[] buildHeader(int width, int height) {
        // The 17 bytes are a 4-byte chunk type followed by the 13 header data bytes, which is the
        // range a PNG chunk CRC covers.
        byte[] header = new byte[17];
        writeInt(header, 0, chunkTypeC);
        writeInt(header, 4, width);
        writeInt(header, 8, height);
        header[12] = 8;
        writeInt(header, 13, 50331648);
        return header;
    }

    public static Image toGrayscale(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = getPixels(image);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int pixel = pixels[idx];
                // Each channel is scaled by its own weight and the results are not summed, so
                // white (255,255,255) becomes (76,149,29), a darkened tint and not a gray.
                int r = (int) (((pixel & 16711680) >> 16) * 0.299);
                int g = (int) (((pixel & 65280) >> 8) * 0.587);
                int b = (int) ((pixel & 255) * 0.114);
                // The arithmetic shift right by 24 and then left by 24 keeps only the alpha byte,
                // so transparency is unchanged.
                pixels[idx] = (pixel & -16777216) >> 24 << 24 | r << 16 | g << 8 | b;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static void loadImages() {
        imageY = loadPackedImage("/u/y");
        imageN = loadPackedImage("/u/n");
        cornerImage = loadPackedImage("/u/c");
        panelBackground = loadPackedImage("/u/d");
        markerImage = loadPackedImage("/u/e");
        imageMon = loadPackedImage("/u/mon");
        arrowImage = loadPackedImage("/u/a");
        // Only entries 1 and 2 of labelImages are used.
        labelImages[1] = loadPackedImage("/f/n1");
        labelImages[2] = loadPackedImage("/u/n2");
        GameMenuScreen.slotSheet = loadPng("/u/1");
        GameMenuScreen.panelBackground = loadPng("/u/2");
        GameMenuScreen.tabSheet = loadPng("/u/3");
        GameMenuScreen.shopTabSheet = loadPng("/u/4");
    }

    private static void setVolume(int volume) {
        try {
            if (player != null) {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                    vc.setMute(false);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes val big-endian; for example, 300 becomes 00 00 01 2C at offset to offset+3.
     */
    private static void writeInt(byte[] buf, int offset, int val) {
        buf[offset] = (byte) ((val & -16777216) >>> 24);
        buf[offset + 1] = (byte) ((val & 16711680) >>> 16);
        buf[offset + 2] = (byte) ((val & 65280) >>> 8);
        buf[offset + 3] = (byte) ((val & 255) >>> 0);
    }

    public static Sprite loadSprite(int index) {
        Sprite result;
        try {
            Sprite sprite = null;
            String path = "/n/" + index + ".hy";
            DataInputStream stream = new DataInputStream(MIDPHelper.v(path));

            // Counts are unsigned bytes, so there are at most 255 frames, animations or sequences,
            // each entry holding 4 signed bytes.
            int numFrames = stream.readUnsignedByte();
            byte[][] frameData = new byte[numFrames][4];
            for (int i = 0; i < frameData.length; i++) {
                frameData[i][0] = stream.readByte();
                frameData[i][1] = stream.readByte();
                frameData[i][2] = stream.readByte();
                frameData[i][3] = stream.readByte();
            }

            int numAnimations = stream.readUnsignedByte();
            byte[][][] animData = new byte[numAnimations][][];
            for (int i = 0; i < animData.length; i++) {
                int len = stream.readUnsignedByte();
                animData[i] = new byte[len][4];
                for (int j = 0; j < animData[i].length; j++) {
                    animData[i][j][0] = stream.readByte();
                    animData[i][j][1] = stream.readByte();
                    animData[i][j][2] = stream.readByte();
                    animData[i][j][3] = stream.readByte();
                }
            }

            // Run-length coded sequences: first half holds counts, second half values.
            int numSequences = stream.readUnsignedByte();
            byte[][] sequences = new byte[numSequences][];
            for (int i = 0; i < numSequences; i++) {
                int codedLen = stream.readUnsignedByte();
                byte[] compressed = new byte[codedLen];
                int totalDecompressed = 0;
                for (int j = 0; j < codedLen; j++) {
                    compressed[j] = stream.readByte();
                    // Only the first codedLen>>1 bytes are counts. They are signed, so a count
                    // byte above 127 would reduce the total. With an odd codedLen the last byte is
                    // never used.
                    if (j < codedLen >> 1) {
                        totalDecompressed += compressed[j];
                    }
                }

                sequences[i] = new byte[totalDecompressed];
                int writePos = 0;
                // For the coded bytes [2,3,7,9] the counts are 2 and 3 and the values are 7 and 9,
                // giving the sequence 7,7,9,9,9.
                for (int j = 0; j < codedLen >> 1; j++) {
                    int count = 0;
                    while (count < compressed[j]) {
                        sequences[i][writePos] = compressed[(codedLen >> 1) + j];
                        count++;
                        writePos++;
                    }
                }
            }

            // The sprite's image is the packed file "/n/<index>". If that load fails, a null image
            // is passed to Sprite.
            Image bmp = loadPackedImage("/n/" + index);
            sprite = new Sprite(bmp, frameData, animData, sequences);
            stream.close();
            System.gc();
            result = sprite;
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    public static Image toLuminance(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = getPixels(image);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int pixel = pixels[idx];
                int lum = (int) (((pixel & 65280) >> 8) * 0.587
                                + 0.299 * ((pixel & 16711680) >> 16)
                                + 0.114 * (pixel & 255));
                pixels[idx] = (pixel & -16777216) >> 24 << 24 | lum << 16 | lum << 8 | lum;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static void loadStageInfo() {
        try {
            String path = "/w/" + GameScreen.stageId + ".hy";
            DataInputStream stream = new DataInputStream(MIDPHelper.v(path));

            TileMap.mapIndex = stream.readByte();
            // Each name is a signed byte followed by a suffix, so the byte 3 gives "3m" and "3c".
            TileMap.mapName = stream.readByte() + "m";
            TileMap.altMapName = stream.readByte() + "c";
            System.out.println(TileMap.mapIndex + "  ----  " + TileMap.mapName + "  ===  " + TileMap.altMapName);

            // Each object record is a type byte, two shorts for the position, a signed length byte
            // and then that many code bytes.
            int count = stream.readUnsignedByte();
            objectTypes = new byte[count];
            objectPositions = new short[count][2];
            objectCodes = new byte[count][];
            for (int i = 0; i < count; i++) {
                objectTypes[i] = stream.readByte();
                objectPositions[i][0] = stream.readShort();
                objectPositions[i][1] = stream.readShort();
                byte len = stream.readByte();
                objectCodes[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    objectCodes[i][j] = stream.readByte();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    public static Image invert(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = getPixels(image);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int pixel = pixels[idx];
                // Each color channel is replaced by 255 minus its value and alpha is kept;
                // 0x80FF8000 becomes 0x80007FFF.
                int r = 255 - ((pixel & 16711680) >> 16);
                int g = 255 - ((pixel & 65280) >> 8);
                int b = 255 - (pixel & 255);
                pixels[idx] = (pixel & -16777216) >> 24 << 24 | r << 16 | g << 8 | b;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    private static void stopMusic() {
        if (player != null) {
            try {
                // Only a started player needs stop before close.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.close();
                // Setting player to null makes the next playMusic call create a new player.
                player = null;
            } catch (MediaException ex) {
            }
        }
    }

    private static long crc32(byte[] data, int len) {
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; i++) {
                long crc = i;
                for (int j = 0; j < 8; j++) {
                    if ((crc & 1L) != 0) {
                        // This is the reflected CRC-32 polynomial used by PNG and zip, applied bit
                        // by bit to build each table entry.
                        crc = 0xedb88320L ^ (crc >> 1);
                    } else {
                        crc >>= 1;
                    }
                }
                crcTable[i] = crc;
            }
            crcTableReady = 1;
        }

        long crc = 4294967295L;

        for (int i = 0; i < len; i++) {
            // data[i] is sign-extended, but &255 keeps the index in 0..255. crc never exceeds 32
            // bits, so >> acts as an unsigned shift.
            crc = crcTable[(int) (crc ^ data[i]) & 255] ^ (crc >> 8);
        }

        // Starting from all ones and inverting at the end gives the standard CRC-32 value.
        return (crc ^ 4294967295L);
    }

    public static void resetLevel() {
        TileMap.load();
    }

    public static void playMusic(byte volumeLevel) {
        byte trackId = 2;
        // An argument of 2 chooses the track by stage: stages 0 and 1 get 0, the listed stages
        // keep 2, and every other stage gets 1. Any other argument is used directly as the track.
        if (volumeLevel == 2) {
            switch (GameScreen.stageId) {
                case 0:
                case 1:
                    trackId = 0;
                    break;
                case 10:
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 34:
                case 35:
                case 36:
                case 37:
                case 7:
                case 8:
                    break;
                default:
                    trackId = 1;
                    break;
            }
        } else {
            trackId = volumeLevel;
        }
        // Only an argument of -1 skips all of this, including the volume update.
        if (trackId != -1) {
            musicTrack = trackId;
            if (musicVolumeLevel == 0) {
                stopMusic();
            } else if (player == null) {
                try {
                    String path = "/u/" + trackId + ".hy";
                    byte[] midiData = readSizedBytes(path);
                    // If the file is missing, readSizedBytes returns null and this constructor
                    // throws. The catch swallows the exception and player stays null.
                    InputStream is = new ByteArrayInputStream(midiData);
                    player = Manager.createPlayer(is, "audio/midi");
                    player.realize();
                    player.prefetch();
                    // A loop count of -1 makes the player repeat indefinitely.
                    player.setLoopCount(-1);
                    // The volume is applied before start so playback begins at the right level;
                    // for example, level 5 gives 60 on the 0 to 100 scale.
                    setVolume(musicVolumeLevel * 12);
                    player.start();
                    is.close();
                } catch (Exception ex) {
                }
            }
            // This runs even when a player already existed, so a call with a changed
            // musicVolumeLevel updates the volume of the current track.
            switch (musicVolumeLevel) {
                case 0:
                    break;
                default:
                    setVolume(musicVolumeLevel * 12);
                    break;
            }
        }
    }

    private static int[] getPixels(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        // Fills pixels as ARGB ints with a scan length of w, so pixel (x,y) is at y*w+x.
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    public static void refreshScreen() {
        ScriptRunner.loadChapterScript();
    }

    // Load all sprites for the current level's objects.
    public static void loadObjects() {
        // objectTypes, objectPositions and objectCodes must already be filled by loadStageInfo, or
        // this throws.
        objectCount = objectTypes.length;
        System.out.println("object_length=" + objectCount);
        objectSprites = new Sprite[objectCount];
        objectSlots = new int[objectCount];
        // Flagged objects take slots 0 to 3 in order, and every other object takes slots from 4
        // up. Second code bytes 0x10, 0x00, 0x10 give the slots 0, 4 and 1.
        int activeSlot = 4;
        int specialSlot = 0;
        for (int i = 0; i < objectCount; i++) {
            // Requires every code array to hold at least 2 bytes; bit 0x10 of the second byte
            // marks an object for slots 0..3.
            byte type = objectCodes[i][1];
            if ((MathUtil.unsignedByte(type) & 16) != 0) {
                objectSlots[i] = specialSlot;
                if (objectSprites[specialSlot] == null) {
                    loadObjectSprite(specialSlot, i);
                    objectSprites[specialSlot].setPlacement(objectPositions[i], objectCodes[i]);
                }
                // Sprites in the flagged slots start inactive, while the others are placed and
                // left in their default state.
                objectSprites[specialSlot].setActive(false);
                specialSlot++;
            } else {
                objectSlots[i] = activeSlot;
                loadObjectSprite(activeSlot, i);
                objectSprites[activeSlot].setPlacement(objectPositions[i], objectCodes[i]);
                activeSlot++;
            }
        }
        // The shared sprites are loaded after all object sprites so the stage 9 check sees the
        // current stageId.
        loadFixedSprites();
        objectSlots = MathUtil.sortByY(objectSlots);
    }

    public static void unloadLevel() {
        unloadObjects();
        if (objectSprites != null) {
            // Slots 0 to 3 are cleared here and not in unloadObjects, so only a full level unload
            // drops them.
            for (int i = 0; i < 4; i++) {
                objectSprites[i] = null;
            }
            // Nulling these makes loadFixedSprites reload them the next time objects are loaded.
            bubbleSprite = null;
            overlaySprite = null;
            effectSprite = null;
        }
        TileMap.releaseBuffers();
        if (GameScreen.battleScreen != null) {
            GameScreen.battleScreen.release();
            GameScreen.battleScreen = null;
        }
        BattleData.clearTemplates();
    }

    public static void unloadObjects() {
        if (objectSprites != null) {
            // Only slots from 4 up are cleared; the flagged slots 0 to 3 survive until
            // unloadLevel.
            for (int i = 4; i < objectCount; i++) {
                objectSprites[i] = null;
            }
        }
        objectTypes = null;
        objectPositions = null;
        objectCodes = null;
        System.gc();
        // The script and the tile map are reset after the object data is cleared.
        ScriptRunner.resetScript();
        TileMap.unload();
    }

    // Load zk.hy: byte buffer and short array buffer.
    public static void loadTables() {
        try {
            InputStream stream = MIDPHelper.v("/d/zk.hy");
            DataInputStream dis = new DataInputStream(stream);
            // The file layout is an int byte count and the bytes, then a short row count, and for
            // each row a short length followed by its shorts.
            int byteLen = dis.readInt();
            ResourceLoader.byteTable = new byte[byteLen];
            for (int i = 0; i < byteLen; i++) {
                ResourceLoader.byteTable[i] = dis.readByte();
            }
            int shortRows = dis.readShort();
            ResourceLoader.shortTable = new short[shortRows][];
            for (int i = 0; i < shortRows; i++) {
                int shortCols = dis.readShort();
                ResourceLoader.shortTable[i] = new short[shortCols];
                for (int j = 0; j < shortCols; j++) {
                    ResourceLoader.shortTable[i][j] = dis.readShort();
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            // ignored
        }
    }

    public static void pauseMusic() {
        // When music is off there is no player to stop, so the call is skipped.
        if (musicVolumeLevel != 0) {
            stopMusic();
        }
    }

    // Load the shared sprites and, on stage 9, the extra battle sprite.
    private static void loadFixedSprites() {
        // These sprites are loaded only when null, so they are reused across stages until
        // unloadLevel clears them.
        if (bubbleSprite == null) {
            bubbleSprite = loadSprite(4);
        }
        if (effectSprite == null) {
            effectSprite = loadSprite(6);
        }
        if (GameScreen.stageId == 9) {
            bonusSprite = loadSprite(206);
            bonusSprite.setActive(true);
            bonusSprite.setPosition(210, 2019, (byte) 0);
            GameScreen.hazardMode = true;
            // Copies the 100 rows of buffSlots into extraSlots row by row. Each extraSlots row
            // must be at least as long as its buffSlots row.
            for (int i = 0; i < 100; i++) {
                System.arraycopy(BattleData.buffSlots[i], 0, BattleData.extraSlots[i], 0, BattleData.buffSlots[i].length);
            }
        } else {
            bonusSprite = null;
            GameScreen.hazardMode = false;
        }
        // Both shared sprites start hidden on every load.
        bubbleSprite.setActive(false);
        effectSprite.setActive(false);
    }

    // Allocate sprite for slot, reusing a copy for the same object type.
    private static void loadObjectSprite(int slot, int index) {
        // The backward search finds the nearest earlier object with the same type and copies its
        // sprite, instead of reading the files again.
        if (index > 0) {
            for (int i = index - 1; i >= 0; i--) {
                if (objectTypes[index] == objectTypes[i]) {
                    // objectSlots[i] is already set for every earlier i, because loadObjects
                    // assigns a slot before it calls this method.
                    objectSprites[slot] = Sprite.copyOf(objectSprites[objectSlots[i]]);
                    return;
                }
            }
        }
        // The object type byte is used as the file index, so type 12 loads "/n/12.hy".
        objectSprites[slot] = loadSprite(objectTypes[index]);
    }
}
