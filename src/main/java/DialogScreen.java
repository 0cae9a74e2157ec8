/*
 * Shows one of five sprites sliding down into place, then a text box beside it that grows open,
 * shows wrapped or scrolling text, and shrinks again, all driven by a state machine kept in static
 * fields. selectFrame queues a sprite that update takes up only from the idle state. setText swaps
 * the text by shrinking the box, pausing with the sprite alone, laying out again and regrowing.
 * markFinished steers the machine toward the slide-out and back to idle. update advances the
 * timers by dt each tick and paint draws the current state, so initAssets must run before any
 * sprite is selected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {

    public static final int STATE_NONE            = 0;
    public static final int STATE_REVEAL_STATIC   = 1;
    public static final int STATE_REVEAL_ANIM     = 2;
    public static final int STATE_CLOSE           = 3;
    public static final int STATE_INTERACTIVE     = 4;
    public static final int STATE_TEXT_INTRO       = 5;
    public static final int STATE_TEXT_OUTRO       = 6;

    public static int state;

    /**
     * Counts up in the two reveal states (to 350 for the slide-in, to 1100 for the pause before
     * the text box regrows) and down to 0 in the close state.
     */
    private static int stateTimer;
    /**
     * How far the text box is open, from 0 to 350: it grows in the intro, shrinks in the outro and
     * stays at 350 while interactive.
     */
    private static int fadeTimer;
    private static Sprite[] frames;
    private static Sprite currentFrame;
    /**
     * Set by selectFrame and consumed only in the idle state, so a new sprite is taken up only
     * once the previous one has closed.
     */
    private static boolean pending;
    /**
     * Decides where the text outro leads: to closing when set, otherwise back to the static reveal
     * so new text can be laid out.
     */
    private static boolean finished;
    /**
     * Reset sets this to -1 so any first index counts as a change in selectFrame; it indexes
     * frames, so a queued index must be 0 to 4.
     */
    private static int selectedIndex;
    private static ImageFont font;
    // scrolling text box, only used when the text does not fit
    private static GradientPainter popup;
    private static String text;
    private static String[] lines;
    private static int labX;
    private static int labY;
    // distance the frame slides in from above the screen
    private static int slideHeight;
    // text box position
    private static int textX;
    private static int textY;
    private static int textW;
    private static int textH;

    public static final void initAssets(ImageFont imgfont){
        font = imgfont;
        Assets asm = Assets.get();
        frames = new Sprite[5];
        for(int i = 0; i < 5; ++i){
            frames[i] = asm.getSprite(Constants.spriteId(i));
        }
    }

    public static final void reset(){
        selectedIndex = -1;
        stateTimer = 0;
        fadeTimer = 0;
        pending = false;
        finished = false;
        setState(STATE_NONE);
    }

    public static final void markFinished(){
        // Clearing pending drops a sprite queued but not yet shown; the text outro reads finished
        // when its shrink ends.
        pending = false;
        finished = true;
        switch(state){
            case STATE_NONE:
                break;
            case STATE_REVEAL_STATIC:
            case STATE_REVEAL_ANIM:
                // A sprite still sliding in keeps its stateTimer, so the slide-out starts from its
                // current height; from the static reveal setState restarts the countdown at 350.
                setState(STATE_CLOSE);
                break;
            case STATE_CLOSE:
                break;
            case STATE_INTERACTIVE:
            case STATE_TEXT_INTRO:
                setState(STATE_TEXT_OUTRO);
                break;
            case STATE_TEXT_OUTRO:
                break;
        }
    }

    /**
     * Only the listed targets touch the timers, and the checks read state before it is
     * overwritten, so they see the state being left.
     */
    private static final void setState(int s){
        switch(s){
            case STATE_NONE:
                stateTimer = 0;
                finished = false;
                break;
            case STATE_REVEAL_STATIC:
                stateTimer = 0;
                break;
            case STATE_CLOSE:
                if(state == STATE_TEXT_OUTRO || state == STATE_REVEAL_STATIC){
                    stateTimer = 350;
                }
                break;
        }
        state = s;
    }

    public static final void update(int dt){
        switch(state){
            case STATE_NONE:
                if(pending){
                    pending = false;
                    // stateTimer is already 0 from entering idle, so the slide-in starts with the
                    // sprite fully hidden.
                    currentFrame = frames[selectedIndex];
                    layout();
                    setState(STATE_REVEAL_ANIM);
                }
                break;
            case STATE_REVEAL_STATIC:
                stateTimer += dt;
                if(stateTimer >= 1100){
                    // layout runs again here so the lines and popup match any text set by setText
                    // during the pause.
                    layout();
                    setState(STATE_TEXT_INTRO);
                }
                break;
            case STATE_REVEAL_ANIM:
                stateTimer += dt;
                if(stateTimer >= 350){
                    layout();
                    setState(STATE_TEXT_INTRO);
                }
                break;
            case STATE_CLOSE:
                stateTimer -= dt;
                if(stateTimer <= 0){
                    setState(STATE_NONE);
                }
                break;
            case STATE_INTERACTIVE:
                if(popup != null){
                    popup.update(dt);
                }
                break;
            case STATE_TEXT_INTRO:
                fadeTimer += dt;
                if(fadeTimer >= 350){
                    // Clamped so paint's growth is exactly 1024 (full size) once interactive, and
                    // the outro shrinks from full size.
                    fadeTimer = 350;
                    setState(STATE_INTERACTIVE);
                }
                break;
            case STATE_TEXT_OUTRO:
                fadeTimer -= dt;
                if(fadeTimer <= 0){
                    fadeTimer = 0;
                    if(finished){
                        setState(STATE_CLOSE);
                    }else{
                        setState(STATE_REVEAL_STATIC);
                    }
                }
                break;
        }
    }

    public static final void paint(Graphics gc){
        switch(state){
            case STATE_NONE:
                break;
            case STATE_REVEAL_STATIC:
                currentFrame.paint(gc, labX, labY);
                break;
            case STATE_REVEAL_ANIM:
            case STATE_CLOSE:
                // 10-bit fixed point: 1024 = fully hidden, 0 = in place
                int scale = ((350 - stateTimer) << 10) / 350;
                currentFrame.paint(gc, labX, labY - (scale * slideHeight >> 10));
                break;
            case STATE_INTERACTIVE:
                currentFrame.paint(gc, labX, labY);
                SpriteDraw.drawBox(gc, 589920, textX, textY, textW, textH);
                if(popup != null){
                    popup.paint(gc);
                }else{
                    // Without a popup all lines fit, so each is centred on the box middle, one
                    // font height below the last.
                    int cx = textX + (textW >> 1);
                    for(int j = 0; j < lines.length; ++j){
                        font.drawString(gc, lines[j], cx, textY + j * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    }
                }
                break;
            case STATE_TEXT_INTRO:
            case STATE_TEXT_OUTRO:
                currentFrame.paint(gc, labX, labY);
                // Example: fadeTimer 175 gives growth 512, so the box is drawn at half its width
                // and height from textX, textY.
                int growth = (fadeTimer << 10) / 350;
                SpriteDraw.drawBox(gc, 589895, textX, textY, textW * growth >> 10, textH * growth >> 10);
                break;
        }
    }

    public static final void handleKey(int keyCode, int keyType){
        if(popup != null){
            popup.pressAt(keyCode, keyType);
        }
    }

    public static final boolean pointerHit(int x, int y, int type){
        if(popup != null){
            popup.dragAt(x, y, type);
        }
        // Only a press (type 0) inside the text box while interactive counts as a hit. The
        // popup sees every event first.
        if(state == STATE_INTERACTIVE && type == 0 && x >= textX && x < textX + textW && y >= textY && y < textY + textH){
            return true;
        }
        return false;
    }

    public static final void selectFrame(int index){
        // Repeating the current index queues nothing, so the same sprite is not revealed again.
        if(selectedIndex != index){
            pending = true;
            selectedIndex = index;
        }
    }

    public static final void setText(String s){
        // The first call always applies because text starts null; s itself must not be null. The
        // new text is laid out only after the outro and the static pause.
        if(!s.equals(text)){
            text = s;
            switch(state){
                case STATE_REVEAL_STATIC:
                    // A change during the pause restarts it, so the full 1100 passes after the
                    // latest text.
                    stateTimer = 0;
                    break;
                case STATE_INTERACTIVE:
                case STATE_TEXT_INTRO:
                    setState(STATE_TEXT_OUTRO);
                    break;
            }
        }
    }

    // places the frame on the left and the text box to its right
    private static final void layout(){
        // Example: on 240x320, pad = 240 >> 5 = 7, gridW = 240 and labX = 7; with a 64-wide sprite
        // textX = 78 and textW = 155, so the box ends at 233, one pad from the right edge. On
        // wider screens gridW is capped at twice the shorter side and centred.
        int sw = Platform.getScreenWidth();
        int sh = Platform.getScreenHeight();
        int halfW = sw >> 1;
        int minSh = Math.min(sw, sh);
        int pad = minSh >> 5;
        int gridW = Math.min(sw, minSh << 1);
        int halfGridW = gridW >> 1;
        // Leaves room for the soft key bar and one pad above and below the box.
        int maxTextH = sh - Platform.getSoftKeyHeight() - pad - pad;
        int fw = currentFrame.getWidth();
        int fh = currentFrame.getHeight();
        labX = halfW - halfGridW + pad;
        labY = pad;
        slideHeight = fh + pad;
        textX = labX + fw + pad;
        textY = labY;
        textW = gridW - fw - pad - pad - pad;
        lines = GradientPainter.wrapText(text, font, textW);
        textH = lines.length * font.getHeight();
        // Overflowing lines clip the box and a scrolling GradientPainter takes the whole text;
        // otherwise popup is cleared, so input is not forwarded and paint draws the lines itself.
        if(textH > maxTextH){
            textH = maxTextH;
            popup = new GradientPainter();
            popup.setStyle(0);
            popup.setInsets(1, 1, 1);
            popup.setItem(0, 1, text, (Image[])null, 0);
            popup.setProperty(15, 0);
            popup.setScroll(2);
            popup.setBounds(textX, textY, textW, textH);
        }else{
            popup = null;
        }
    }

    public static final void refresh(){
        // layout reads currentFrame's size, so it is skipped until update has taken up a sprite.
        if(currentFrame != null){
            layout();
        }
    }
}
