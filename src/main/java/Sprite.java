import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated actor or object. frames are rectangles in the sheet, anims are pictures made of
 * frame parts {frame, dx, dy, flip} and sequences give one anim per tick. Actions come in groups
 * of four by facing (0 up, 1 down, 2 left, 3 right): standing 0-3, walking 4-7, riding 8-11.
 * Positions are world pixels at the feet.
 */
public final class Sprite {
    public short x;
    public short y;
    public byte direction;
    public byte frame;
    public byte animFrame;
    public boolean active = true;
    public boolean overlapping;
    public boolean moving;
    public boolean targetable;
    public boolean damaging;
    public boolean ranged;
    public boolean dead;
    public boolean hidden;
    public byte eventType;
    public byte eventId;
    public int minProgress;
    public int level;
    public byte actionState = -1;
    public byte pendingAction = -1;
    private Image image;
    private byte[][] frames;
    private byte[][][] anims;
    private byte[][] sequences;
    private byte id;
    private int loops;
    private int steps;
    // body {dx, dy, w, h} blocks; box {dx, dy, w, h} triggers and hits, both from the feet
    private int[] body = {-6, -4, 12, 4};
    private int[] box = {-8, -16, 16, 16};

    public Sprite(Image image, byte[][] frames, byte[][][] anims, byte[][] sequences) {
        this.image = image;
        this.frames = frames;
        this.anims = anims;
        this.sequences = sequences;
    }

    public static Sprite copyOf(Sprite s) {
        Sprite c = new Sprite(s.image, s.frames, s.anims, s.sequences);
        c.x = s.x;
        c.y = s.y;
        c.direction = s.direction;
        c.frame = s.frame;
        c.animFrame = s.animFrame;
        c.active = s.active;
        c.overlapping = s.overlapping;
        c.moving = s.moving;
        c.targetable = s.targetable;
        c.damaging = s.damaging;
        c.ranged = s.ranged;
        c.dead = s.dead;
        c.hidden = s.hidden;
        c.eventType = s.eventType;
        c.eventId = s.eventId;
        c.minProgress = s.minProgress;
        c.level = s.level;
        c.actionState = s.actionState;
        c.pendingAction = s.pendingAction;
        c.id = s.id;
        c.loops = s.loops;
        c.steps = s.steps;
        c.body = s.body.clone();
        c.box = s.box.clone();
        return c;
    }

    /**
     * code: id, kind flags (0x01 overlapping, 0x02 moving, 0x04 hidden, 0x08 damaging, 0x10 hero
     * slot, 0x20 ranged, 0x40 targetable, 0x80 dead), event type, event id, progress needed, level,
     * start action, body {dx, dy, w, h}, box {dx, dy, w, h}. The two rectangles may be left out.
     */
    public void setPlacement(short[] pos, byte[] code) {
        id = code[0];
        int kind = code[1] & 0xFF;
        overlapping = (kind & 0x01) != 0;
        moving = (kind & 0x02) != 0;
        hidden = (kind & 0x04) != 0;
        damaging = (kind & 0x08) != 0;
        ranged = (kind & 0x20) != 0;
        targetable = (kind & 0x40) != 0;
        dead = (kind & 0x80) != 0;
        eventType = code[2];
        eventId = code[3];
        minProgress = code[4];
        level = code[5];
        if (code.length >= 15) {
            for (int i = 0; i < 4; i++) {
                body[i] = code[7 + i];
                box[i] = code[11 + i];
            }
        }
        setPosition(pos[0], pos[1], code[6]);
    }

    public int getId() {
        return id;
    }

    public void setActive(boolean on) {
        active = on;
    }

    // A disabled sprite is gone from the stage: not drawn, and a monster roams and fights no more.
    public void setEnabled(boolean on) {
        active = on;
        moving &= on;
    }

    public void setPosition(int px, int py, byte action) {
        x = (short) px;
        y = (short) py;
        setFrame(action);
    }

    public void setFrame(byte action) {
        frame = action;
        direction = (byte) (action & 3);
        animFrame = 0;
        loops = 0;
    }

    // Keeps the stand, walk or ride group and turns it to facing d.
    public void setDirection(byte d) {
        setFrame((byte) (frame & ~3 | d));
    }

    public void startAnim(byte action) {
        setFrame(action);
        active = true;
    }

    public boolean isDone(int n) {
        return loops >= n;
    }

    // Reports a running action; once it has played through, next (if not negative) takes over.
    public boolean advance(byte next) {
        if (!isDone(1)) {
            return true;
        }
        if (next >= 0) {
            setFrame(next);
        }
        return false;
    }

    public void shiftX(int d) {
        x += d;
    }

    public void shiftY(int d) {
        y += d;
    }

    public void paint(Graphics g) {
        if (!active) {
            return;
        }
        byte[] seq = sequences[frame];
        byte[][] parts = anims[seq[animFrame]];
        int sx = x - TileMap.getCameraX();
        int sy = y - TileMap.getCameraY();
        for (int i = 0; i < parts.length; i++) {
            byte[] f = frames[parts[i][0] & 0xFF];
            UiDraw.drawImageClippedAt(g, image, f[0] & 0xFF, f[1] & 0xFF, f[2] & 0xFF, f[3] & 0xFF,
                    UiDraw.combineAlignBits((parts[i][3] & 1) != 0, (parts[i][3] & 2) != 0), sx + parts[i][1], sy + parts[i][2]);
        }
        if (++animFrame >= seq.length) {
            animFrame = 0;
            loops++;
        }
    }

    public int getLeft() {
        return x + body[0];
    }

    public int getTop() {
        return y + body[1];
    }

    public int getRight() {
        return x + body[0] + body[2];
    }

    public int getBottom() {
        return y + body[1] + body[3];
    }

    public int getBoxLeft() {
        return x + box[0];
    }

    public int getBoxTop() {
        return y + box[1];
    }

    public int getBoxRight() {
        return x + box[0] + box[2];
    }

    public int getBoxBottom() {
        return y + box[1] + box[3];
    }

    public boolean isOnScreen() {
        int cx = TileMap.getCameraX();
        int cy = TileMap.getCameraY();
        return Math.min(getLeft(), getBoxLeft()) < cx + 320 && Math.max(getRight(), getBoxRight()) > cx
                && Math.min(getTop(), getBoxTop()) < cy + 240 && Math.max(getBottom(), getBoxBottom()) > cy;
    }

    // A roaming monster whose last move is over picks a new one: a walk of 8 to 32 steps, or a rest.
    public void startRoam() {
        int d = MathUtil.randomRange(0, 4);
        steps = MathUtil.randomRange(8, 32);
        setFrame((byte) (d == 4 ? direction : d + 4));
        pendingAction = 0;
    }

    // Carries the current walk or rest on one tick; a wall or the end of it stands the monster still.
    public void stepRoam() {
        if (!moving || pendingAction != 0) {
            return;
        }
        int dx = frame == 6 ? -1 : frame == 7 ? 1 : 0;
        int dy = frame == 4 ? -1 : frame == 5 ? 1 : 0;
        if (--steps < 0 || TileMap.getTile(x + dx * 8 >> 4, y + dy * 4 >> 4) != -1) {
            setFrame(direction);
            pendingAction = -1;
            return;
        }
        x += dx;
        y += dy;
    }

    // Off screen a monster stands still until it comes back into view.
    public void cancel() {
        if (frame >= 4) {
            setFrame(direction);
        }
        pendingAction = -1;
    }
}
