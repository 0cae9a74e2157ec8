import javax.microedition.lcdui.Graphics;

public final class SpriteDraw {

    /**
     * Looks up the sprite by id through the shared Assets instance.
     */
    static void drawSprite(Graphics g, int x, int y, int spriteId) {
        Assets assets = Assets.get();
        Sprite sprite = assets.getSprite(spriteId);
        sprite.draw(g, x, y);
    }

    /**
     * Draws a box of any size: the sprite's first frame stretched over it.
     */
    static void drawBox(Graphics g, int spriteId, int x, int y, int w, int h) {
        Sprite sprite = Assets.get().getSprite(spriteId);
        sprite.draw(g, null, 0, x, y, 0, 0, (w << 10) / Math.max(sprite.getWidth(), 1), (h << 10) / Math.max(sprite.getHeight(), 1));
    }
}
