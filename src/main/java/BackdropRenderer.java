/*
 * Keeps one Sprite per entry of slotIds and paints a two-band gradient backdrop; init must run
 * before update, which advances each sprite by the frame delta, while paint draws only the
 * gradients.
 */
import javax.microedition.lcdui.Graphics;

public final class BackdropRenderer {
    private static final int[] slotIds = { -1, -1, -1, -1 };
    
    private static Sprite[] slots;

    public static final void init() {
        slots = new Sprite[slotIds.length];
        for (int i = 0; i < slotIds.length; i++) {
            slots[i] = new Sprite(ResourceLoader.loadSprite(slotIds[i], true), true);
        }
    }

    public static final void update(int deltaFrame) {
        for (int i = 0; i < slots.length; i++) {
            slots[i].update(deltaFrame);
        }
    }

    public static final void paint(Graphics g) {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        // Half the screen height: the top band starts at y 0 and the bottom band at h2, each h2
        // rows tall.
        int h2 = h >> 1;
        GradientPainter.fill(g, 0, 0, w, h2, 4514815, 16777215, 5);
        GradientPainter.fill(g, 0, h2, w, h2, 8908147, 5413182, 5);
    }
}
