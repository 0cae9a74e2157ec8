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
}
