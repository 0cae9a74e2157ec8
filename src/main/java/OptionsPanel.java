/*
 * Draws a small control near the bottom centre of the screen in one of three modes: hidden (0), a
 * two-frame toggle sprite whose second frame shows a pressed look (1), or an animated sprite (2).
 * init reads hit boxes from the toggle sprite's data, and handlePointer tests presses against them
 * using the same anchor that paint computes, so the two geometry blocks must stay in step.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionsPanel {

    private static int mode;
    private static Sprite toggleSprite;
    private static Sprite bodySprite;
    private static int[][] hitBoxes;
    private static boolean toggled;

    public static void init(){
        Assets asm = Assets.get();
        toggleSprite = asm.getSprite(720914);
        bodySprite = asm.getSprite(720913);
        toggleSprite.setFrame(0);
        // sprite data holds a count followed by x, y, w, h per hit box
        short[] arr = toggleSprite.getData();
        // With p at the count, the first box reads x from p + 2 and y, w, h from p + 3 to p + 5,
        // and the next box's x comes from p + 7: p += 2 skips one value before each box.
        int p = toggleSprite.getDataOffset();
        int count = arr[p];
        hitBoxes = new int[count][ 4 ];
        for(int i = 0; i < count; ++i){
            hitBoxes[i][0] = arr[p += 2];
            hitBoxes[i][1] = arr[++p];
            hitBoxes[i][2] = arr[++p];
            hitBoxes[i][3] = arr[++p];
        }
    }

    public static void release(){
        toggleSprite = null;
        bodySprite = null;
    }

    public static void update(int dt){
        if(mode == 2){
            bodySprite.update(dt);
        }
    }

    public static void paint(Graphics gc){
        if(mode == 0){
            return;
        }
        int sw = Platform.getScreenWidth();
        int sh = Platform.getScreenHeight();
        int cx = sw >> 1;
        int pad = sh >> 5;
        // Example: on 240x320 the anchor is (95, 310), 25 left of centre and 320 >> 5 = 10 above
        // the bottom.
        int rx = cx - 25;
        int ry = sh - pad;
        if(mode == 1){
            int f = toggled ? 1 : 0;
            toggleSprite.setFrame(f);
            toggleSprite.paint(gc, rx, ry);
        }else if(mode == 2){
            bodySprite.paint(gc, rx, ry);
        }
    }

    public static boolean handlePointer(int x, int y, int type){
        if(mode == 0){
            return false;
        }
        int sw = Platform.getScreenWidth();
        int sh = Platform.getScreenHeight();
        int cx = sw >> 1;
        int pad = sh >> 5;
        int rx = cx - 25;
        int ry = sh - pad;
        // Only a press (type 0) tests the boxes, which are half-open, relative to rx and ry,
        // and also used in mode 2. A press outside leaves toggled unchanged.
        if(type == 0){
            int ly = y - ry;
            int lx = x - rx;
            boolean inside = false;
            for(int i = 0; i < hitBoxes.length; ++i){
                int hx = hitBoxes[i][0];
                int hy = hitBoxes[i][1];
                int hw = hitBoxes[i][2];
                int hh = hitBoxes[i][3];
                if(lx >= hx && lx < hx + hw && ly >= hy && ly < hy + hh){
                    inside = true;
                    break;
                }
            }
            if(inside){
                toggled = true;
                return true;
            }
        }
        // type 1 clears the pressed look.
        if(toggled && type == 1){
            toggled = false;
        }
        return false;
    }

    public static void setMode(int m){
        if(m != mode){
            mode = m;
            // A mode change drops any pressed look left from the previous mode.
            toggled = false;
        }
    }
}
