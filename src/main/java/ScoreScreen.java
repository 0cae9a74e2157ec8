/*
 * Runs a score screen as phases 0 to 7 kept in static fields: a short lead-in, a count-up where
 * the EvolutionGauge bar shrinks while the score rises to its maximum, a hold until the player
 * confirms, then a fade-out; or, with no score, a centred retry or exit message that fades out on
 * a key. start picks the entry phase, update advances timers and returns the outcome, paint draws
 * the current phase, and onKey sets the flags update reads. enterPhase is the one place that
 * resets per-phase state, sets soft keys and starts the fade or wraps the message text.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreScreen {

    private static int phase;
    private static int phaseTimer;
    /**
     * Set by onKey in phases 1 and 2; update then moves to the fade phase 3.
     */
    private static boolean done;
    /**
     * Only onKey in phases 5 and 6 sets this, after entering phase 7, so update returns 13 only
     * from phase 7; phases 3 and 4 always end with -2.
     */
    private static boolean retryAllowed;
    private static Sprite current;
    private static Sprite idleSprite;
    private static Sprite wonSprite;
    private static Sprite lostSprite;
    private static Sprite barSprite;
    private static int[] barOffset;
    private static boolean showHint;
    private static int maxValue;
    private static int panelWidth;
    private static int panelTop;
    private static ImageFont font;
    private static String scoreFormat;
    private static String hintText;
    private static int labelWidth;
    private static String retryText;
    private static String exitText;
    private static String[] wrappedLines;
    private static int textWidth;
    private static int textHeight;
    private static int scoreTop;
    private static int barTop;

    public static final void initAssets(ImageFont imgfont){
        font = imgfont;
        Overlay.init();
        Assets asm = Assets.get();
        idleSprite = asm.getSprite(720899);
        wonSprite = asm.getSprite(655421);
        lostSprite = asm.getSprite(720896);
        idleSprite.setLoop(false);
        wonSprite.setLoop(false);
        lostSprite.setLoop(false);
        barSprite = asm.getSprite(655422);
        barOffset = new int[2];
        short[] arr = barSprite.getData();
        int idx = barSprite.getDataOffset();
        // Skips the first two values of the bar sprite's data; the next two are the x and y
        // offsets paintHint adds to the bar anchor.
        idx += 2;
        barOffset[0] = arr[idx];
        barOffset[1] = arr[++idx];
        scoreFormat = Platform.getString(78);
        hintText = Platform.getString(74);
        // The score box is measured on a five-digit value, so it keeps one width while the number
        // counts up.
        labelWidth = imgfont.stringWidth(Platform.format(scoreFormat, new String[]{ "99999" }));
        retryText = Platform.getString(97);
        exitText = Platform.getString(79);
    }

    public static final void release(){
        Overlay.release();
        barOffset = null;
        current = null;
        idleSprite = null;
        wonSprite = null;
        lostSprite = null;
        barSprite = null;
        scoreFormat = null;
    }

    public static final void start(short type, boolean hint, int max, int startVal, int startTop){
        // With max 0 or less, startTop selects the phase instead: 0 goes straight to the fade (4),
        // 4 to the exit message (6), any other value to the retry message (5).
        if(max > 0){
            switch(type){
                case 1:
                    current = lostSprite;
                    break;
                case 2:
                    current = wonSprite;
                    break;
                case 3:
                default:
                    current = idleSprite;
                    break;
            }
            showHint = hint;
            maxValue = max;
            // Gauge width at the start; it shrinks to 0 over phase 1.
            panelWidth = startVal;
            panelTop = startTop;
            enterPhase(0);
        }else if(startTop == 0){
            enterPhase(4);
        }else if(startTop == 4){
            enterPhase(6);
        }else{
            enterPhase(5);
        }
    }

    private static final void enterPhase(int p){
        // Because done and retryAllowed are cleared here, a flag must be set after the call that
        // enters a phase, as onKey does for phase 7.
        phaseTimer = 0;
        done = false;
        retryAllowed = false;
        phase = p;
        onVisible();
        // The hint overlay starts only with the count-up, so phase 0 never paints it.
        if(showHint && phase == 1){
            Overlay.start();
        }
        switch(phase){
            case 5:
                wrapText(retryText);
                break;
            case 6:
                wrapText(exitText);
                break;
            case 3:
            case 4:
            case 7:
                FadeTransition.start(1, 1000, null);
                break;
        }
    }

    public static final void onVisible(){
        // Clears the soft keys and sets only those the phase accepts in onKey; phases 0, 3, 4 and
        // 7 get none.
        Platform.clearSoftKeys();
        switch(phase){
            case 1:
            case 2:
                Platform.setSoftKey(15, 0);
                break;
            case 5:
            case 6:
                Platform.setSoftKey(2, 0);
                Platform.setSoftKey(7, 1);
                break;
        }
    }

    // returns -1 while running, 13 for retry, -2 to leave
    public static final int update(int dt){
        // The sprite animates in every phase, even during the fades.
        phaseTimer += dt;
        if(current != null){
            current.update(dt);
        }
        switch(phase){
            case 0:
                if(phaseTimer >= 350){
                    enterPhase(1);
                }
                break;
            case 1:
                // Confirming before 1500 skips the rest of the count-up; phase 3 then draws the
                // full score under the fade.
                if(done){
                    enterPhase(3);
                }else if(phaseTimer >= 1500){
                    enterPhase(2);
                }
                break;
            case 2:
                if(done){
                    enterPhase(3);
                }
                break;
            case 3:
            case 4:
            case 7:
                // A result of 2 from FadeTransition.update ends the screen; until then update
                // keeps returning -1.
                if(FadeTransition.update(dt) == 2){
                    if(retryAllowed){
                        return 13;
                    }
                    return -2;
                }
                break;
        }
        return -1;
    }

    public static final void paint(Graphics gc){
        int sh = Platform.getScreenHeight();
        int bgTop = EvolutionGauge.getHeight();
        // Example: sh 320, gauge 60, font 16 and bar 64 leave spare 180 and space 60, so scoreTop
        // is 120 and barTop is 196 plus the bar's anchor y, with three equal gaps around score and
        // bar.
        int spare = sh - (bgTop + font.getHeight() + barSprite.getHeight());
        int space = spare / 3;
        scoreTop = bgTop + space;
        barTop = scoreTop + font.getHeight() + space + barSprite.getAnchorY();
        int w = panelWidth;
        int max = maxValue;
        switch(phase){
            case 0:
                EvolutionGauge.draw(gc, w, panelTop, -9999);
                paintSprite(gc);
                paintScore(gc, 0);
                break;
            case 1:
                if(showHint){
                    Overlay.paint(gc);
                }
                // Example: at phaseTimer 750 with w 200 and max 1000 the gauge is 100 wide and the
                // score reads 500; update leaves phase 1 at 1500, so the full values are drawn by
                // phase 2.
                EvolutionGauge.draw(gc, w - w * phaseTimer / 1500, panelTop, -9999);
                paintHint(gc);
                paintSprite(gc);
                paintScore(gc, max * phaseTimer / 1500);
                break;
            case 2:
                if(showHint){
                    Overlay.paint(gc);
                }
                EvolutionGauge.draw(gc, 0, panelTop, -9999);
                paintHint(gc);
                paintSprite(gc);
                paintScore(gc, max);
                break;
            case 3:
                if(showHint){
                    Overlay.paint(gc);
                }
                EvolutionGauge.draw(gc, 0, panelTop, -9999);
                paintHint(gc);
                paintSprite(gc);
                // No break: phase 3 falls into phase 4 so the fade is rendered over the final
                // score, while phase 4 shows the fade alone.
                paintScore(gc, max);
            case 4:
                FadeTransition.render(gc);
                break;
            case 5:
            case 6:
                paintText(gc);
                break;
            case 7:
                paintText(gc);
                FadeTransition.render(gc);
                break;
        }
    }

    private static final void wrapText(String s){
        // Messages wrap to half the screen width, and the box takes that width and one font height
        // per line.
        int w = Platform.getScreenWidth() >> 1;
        wrappedLines = GradientPainter.wrapText(s, font, w);
        textWidth = w;
        textHeight = font.getHeight() * wrappedLines.length;
    }

    private static final void paintText(Graphics gc){
        int w = Platform.getScreenWidth();
        int midW = w >> 1;
        int sh = Platform.getScreenHeight();
        int midH = sh >> 1;
        int ratioW = textWidth >> 1;
        int ratioH = textHeight >> 1;
        // The box is centred on the screen and the lines are stacked down from its top.
        int y = midH - ratioH;
        int x = midW - ratioW;
        SpriteDraw.drawBox(gc, 655380, x, y, textWidth, textHeight);
        for(int i = 0; i < wrappedLines.length; ++i){
            font.drawString(gc, wrappedLines[i], midW, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight();
        }
    }

    private static final void paintHint(Graphics gc){
        if(showHint){
            int w = Platform.getScreenWidth();
            int half = w >> 1;
            // The hint sits just above the offset point.
            font.drawString(gc, hintText, half + barOffset[0], barTop + barOffset[1], Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static final void paintSprite(Graphics gc){
        int w = Platform.getScreenWidth();
        int half = w >> 1;
        // The sprite is drawn at the screen centre on barTop, the same point the hint offset is
        // measured from.
        current.paint(gc, half, barTop);
    }

    private static final void paintScore(Graphics gc, int val){
        int w = Platform.getScreenWidth();
        int half = w >> 1;
        int labelH = font.getHeight();
        SpriteDraw.drawBox(gc, 655380, half - (labelWidth >> 1), scoreTop, labelWidth, labelH);
        String scoreText = Platform.format(scoreFormat, new String[]{ val + "" });
        font.drawString(gc, scoreText, half, scoreTop, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void onKey(int vkey, int type){
        switch(phase){
            case 1:
            case 2:
                // Accepts the soft key 15 set for these phases in onVisible, or a press whose game
                // action is 53.
                if((type == 3 && vkey == 15) || (type == 0 && Platform.getGameAction(vkey) == 53)){
                    done = true;
                }
                break;
            case 5:
            case 6:
                if((type == 3 && vkey == 2) || (type == 0 && Platform.getGameAction(vkey) == 53)){
                    // retryAllowed is set after enterPhase(7) because enterPhase clears it, so the
                    // fade ends with 13; soft key 7 fades out without it and update returns -2.
                    enterPhase(7);
                    retryAllowed = true;
                }else if(type == 3 && vkey == 7){
                    enterPhase(7);
                }
                break;
        }
    }
}
