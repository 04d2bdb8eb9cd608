import com.engine.midp.graphics.RenderTarget;

public final class BattleScreen {
    public static byte storedCount;
    public static byte[] allyTypes = new byte[3];
    public static int baseLevel;
    public static int pendingItemId;

    public void update() {
    }

    public void render(RenderTarget g) {
    }

    public void selectItem(int row) {
    }

    public void confirmItem() {
    }

    public void release() {
    }
}
