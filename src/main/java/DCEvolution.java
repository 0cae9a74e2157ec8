/*
 * Drives a MIDlet through a staged startup and then hands control to a single LevelController
 * flow. Each logic tick runs one of six loading steps: resource loader setup, fonts, gradient bar
 * sprites, the main flow with its EvolutionScreen, the record table, then draining every queued
 * load. While loading, doDraw reads loadStep to draw a progress bar, and input handlers ignore
 * events. After startup, pendingFlow becomes currentFlow on the next tick; that flow then receives
 * updates, painting, key, pointer and app events.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCEvolution extends DChocMIDlet {
    public static ImageFont mTextImageFont;
    public static ImageFont mTitleBarImageFont;
    /**
     * When false, initFonts builds every ImageFont from device fonts with null image and null
     * metrics.
     */
    public static boolean USE_GRAPHICAL_FONT = false;
    private LevelController mainFlow;
    private LevelController currentFlow;
    /**
     * Set by the end of loading and by switchFlowProcessor; currentFlow takes it only at the start
     * of the next post-load tick.
     */
    private LevelController pendingFlow;
    private boolean initialized;
    private boolean loading;
    private int loadSteps;
    private int loadStep;
    /**
     * Once getProgress returns -1 it is no longer polled and stays -1, and only then does doDraw
     * paint the flow instead of a bar.
     */
    private int flowProgress;
    private boolean dataLoaded;
    private ImageFont mHighlightImageFont;
    private static boolean sUnusedFlag = false;

    private static boolean sUnusedFlagTwo = false;
    private static String[] sUnusedStrings = null;

    public DCEvolution() {
    }

    public void logicUpdate(int gameTick) {
        if (!initialized) {
            // The first tick only arms loading, so the bar shows 0 before any step runs.
            if (!loading) {
                loading = true;
                loadStep = 0;
                loadSteps = 6;
            } else if (loadStep < loadSteps) {
                switch (loadStep) {
                    case 0:
                        ResourceLoader.initialize();
                        break;
                    case 1:
                        initFonts();
                        break;
                    case 2:
                        short[][] barBg = ResourceLoader.loadShortArrays(new int[]{589848, 589850, 589849});
                        short[][] barFill = ResourceLoader.loadShortArrays(new int[]{589851, 589853, 589852});
                        GradientPainter.setBarSprites(new Sprite(barBg, true), new Sprite(barFill, true));
                        break;
                    case 3:
                        mainFlow = new LevelController(65536, new EvolutionScreen(this, mTitleBarImageFont, mTextImageFont, mHighlightImageFont));
                        break;
                    case 4:
                        loadResources();
                        break;
                    case 5:
                        // Loads everything still queued in this one tick, so later steps can rely
                        // on it.
                        while (ResourceLoader.getPendingCount() > 0) {
                            ResourceLoader.loadNext();
                        }
                        break;
                }
                // After step 5 this reaches 6, and the next tick ends startup.
                loadStep = loadStep + 1;
            } else {
                initialized = true;
                loading = false;
                // currentFlow is still null here, so the flow is first advanced on the following
                // tick.
                pendingFlow = mainFlow;
                resetTimer();
            }
        } else {
            if (pendingFlow != currentFlow) {
                currentFlow = pendingFlow;
            }
            if (currentFlow != null) {
                currentFlow.advance(gameTick);
                if (flowProgress != -1) {
                    flowProgress = currentFlow.getProgress();
                }
            }
        }
    }

    private void initFonts() {
        try {
            Image textImage = null;
            Image highlightImage = null;
            Image titleImage = null;
            Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font highlightFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            // Text uses one image; title and highlight share the second image, each with its own
            // metrics.
            if (USE_GRAPHICAL_FONT) {
                textImage = Platform.loadImage(-1);
                highlightImage = Platform.loadImage(-1);
                titleImage = highlightImage;
            }

            mTextImageFont = new ImageFont(
                textImage,
                USE_GRAPHICAL_FONT ? Platform.loadFontMetrics(-1) : null,
                textFont,
                0,
                -1
            );

            mHighlightImageFont = new ImageFont(
                highlightImage,
                USE_GRAPHICAL_FONT ? Platform.loadFontMetrics(-1) : null,
                highlightFont,
                16777215,
                0
            );

            mTitleBarImageFont = new ImageFont(
                titleImage,
                USE_GRAPHICAL_FONT ? Platform.loadFontMetrics(-1) : null,
                titleFont,
                16776960,
                0
            );

            // Shared through static fields, so this step must run before the EvolutionScreen is
            // built in step 3.
            GradientPainter.setDefaultFonts(mTitleBarImageFont, mTextImageFont, mHighlightImageFont);
            EvolutionScreen.staticFont = mTextImageFont;
        } catch (IOException e) {
        }
    }

    private void loadResources() {
        // setLanguage clears this flag to force a reread of the table.
        if (dataLoaded) {
            return;
        }

        // Layout: a count byte, then per record a type byte, a 4-byte sprite data id, a 4-byte
        // image id and a model byte, ten bytes in all.
        byte[] resData = Platform.loadBytes(4128769);
        int index = 1;
        int count = resData[0];

        while (count-- > 0) {
            byte type = resData[index++];
            int spriteDataId = LevelController.readInt(resData, index);
            index += 4;
            int imageId = LevelController.readInt(resData, index);
            index += 4;
            byte modelId = resData[index++];
            Image image = null;

            // An image id of -1 means no image; otherwise the resource loader is tried first and
            // Platform is the fallback.
            if (imageId != -1 && (image = ResourceLoader.loadImage(imageId, 0, 1024)) == null) {
                image = Platform.loadImage(imageId);
            }

            Platform.registerEntry(type, spriteDataId, modelId);
        }

        dataLoaded = true;
    }

    public void doDraw(Graphics g) {
        if (loading) {
            // Loading fills the first half of the bar, so step 3 of 6 gives 3*50/6 = 25 percent.
            int progress = loadStep * 50 / loadSteps;
            drawProgressBar(g, progress);
            return;
        }

        if (currentFlow != null) {
            if (flowProgress != -1) {
                // The flow fills the second half: a flowProgress of 60 draws 50 + 30 = 80 percent.
                drawProgressBar(g, 50 + (flowProgress / 2));
            } else {
                currentFlow.paint(g);
            }
        }
    }

    public void drawLetterBox(Graphics g, int x, int y, int width) {
        // Empty override
    }

    public void keyEventOccurred(int keyCode, int eventType) {
        if (loading) {
            return;
        }

        if (currentFlow != null) {
            currentFlow.handleKey(keyCode, eventType);
        }
    }

    public void pointerEventOccurred(int eventType, int x, int y) {
        if (loading) {
            return;
        }

        if (currentFlow != null) {
            currentFlow.handlePointer(x, y, eventType);
        }
    }

    public void appEventOccurred(int event) {
        if (loading) {
            return;
        }

        if (currentFlow != null) {
            // Event 1 suspends, 5 resumes, 4 deactivates; other codes are ignored.
            if (event == 1) {
                currentFlow.suspend();
            } else if (event == 5) {
                currentFlow.resume();
            } else if (event == 4) {
                currentFlow.deactivate();
            }
        }
    }

    public String[][] getHighscoreTables() {
        return new String[][] { { Platform.getString(-2) } };
    }

    public String getFormattedScore(int tableIndex, int entryIndex, int score) {
        StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append(score);
        return sb.toString();
    }

    public void switchFlowProcessor(int flowIndex) {
        // The index is ignored, and the switch takes effect on the next logic tick.
        pendingFlow = mainFlow;
    }

    public void setLanguage(int languageIndex) {
        // mainFlow exists only after startup, so it is reset only then.
        if (initialized) {
            mainFlow.reset();
        }

        Platform.setLanguage(languageIndex);
        dataLoaded = false;
        loadResources();
    }

    private static void drawProgressBar(Graphics g, int percent) {
        g.setColor(16777215);
        g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());

        // Half the screen width and 8/208 of its height, at least 5 px; on 240x320 this gives a
        // 120x12 bar at (60, 154).
        int width = (Platform.getScreenWidth() * 88) / 176;
        int height = (Platform.getScreenHeight() << 3) / 208;

        if (height < 5) {
            height = 5;
        }

        int x = (Platform.getScreenWidth() - width) >> 1;
        int y = (Platform.getScreenHeight() - height) >> 1;
        // The fill sits 2 px inside the outline, so 50 percent on a 120 px bar gives (116*50)/100
        // = 58 px.
        int barWidth = ((width - 4) * percent) / 100;

        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        g.fillRect(x + 2, y + 2, barWidth, height - 4);
    }
}
