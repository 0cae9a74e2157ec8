/*
 * Draws a near-black screen wipe that opens or closes a centered window, optionally showing a
 * scaled backdrop sprite inside it. Callers call start once, then update each tick with the time
 * passed, and render each frame. All state is static, so only one transition runs at a time.
 * update returns the phase, which reaches 2 once the time has run out (one tick later when
 * reversed), and render draws nothing while the phase is 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * This class is responsible for the transition effects.
 */
public final class FadeTransition {
  private static int phase;       // 0-inactive; 1-growing; 2-completed
  private static int finished;
  /**
   * When 1, the window shrinks from full size to nothing, and once time runs out the screen stays
   * fully filled.
   */
  private static int reverse;  // 1-yes; 0-no;
  private static int duration;
  private static int elapsed;
  private static Sprite backdrop;

  //////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////// INITIALIZATION /////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  static {
    phase = 0;
  }

  //////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////// INITIALIZE ////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public static final void start(final int reverse,
                                 final int duration,
                                 final Sprite backdrop) {
    FadeTransition.reverse  = reverse;
    FadeTransition.backdrop = backdrop;
    FadeTransition.duration = duration;

    phase = 1;
    elapsed = 0;
    finished = 0;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////// UPDATE /////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public static final int update(final int dt) {
    if(phase == 1) {
      elapsed = elapsed + dt;
      
      // In reverse mode the first tick past the duration only sets finished, so one more update is
      // needed before the phase becomes 2, letting render show a full fill first.
      if(finished != 1) {
        if(elapsed >= duration) {
          elapsed = duration;
          if(reverse == 1) {
            finished = 1;
          } else {
            phase = 2;
          }
        }
      } else {
          phase = 2;
      }
    }
    return phase;
  }

  //////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////// PAINT ////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public static final void render(final Graphics g) {
    if(phase == 0) {
      return;
    }

    final int screenW = Platform.getScreenWidth();
    final int screenH = Platform.getScreenHeight();
    
    g.setColor(0x010101);
    
    if(finished == 1) {
      g.fillRect(0, 0, screenW, screenH);
      return;
    }

    // Progress in 1/1024 units: elapsed 250 of duration 1000 gives 256, which reverse turns into
    // 768.
    int ratio = elapsed << 10;
    ratio = ratio / duration;

    if(reverse == 1) {
      ratio = 1024 - ratio;
    }

    int bitsW = screenW;
    int bitsH = screenH;

    if(FadeTransition.backdrop != null) {
      bitsW = FadeTransition.backdrop.getWidth();
      bitsH = FadeTransition.backdrop.getHeight();

      // With a backdrop, the window is sized from the sprite and grows to three times its size at
      // full progress.
      ratio = ratio * 3;
    } 

    int x = screenW >> 1;
    int y = screenH >> 1;

    int decorW = (bitsW * ratio) >> 10;
    int decorH = (bitsH * ratio) >> 10;

    int decorX = decorW >> 1;
    int decorY = decorH >> 1;

    int startX = x - decorX;
    int startY = y - decorY;


    if(FadeTransition.backdrop != null) {
        backdrop.draw(g, null, 0, 
                        startX, startY,
                        -8355712,
                        0,
                        (ratio << 10) >> 10,
                        (ratio << 10) >> 10);
    }

    // The four fills paint the bands around the window. On a 240x320 screen with no backdrop and
    // ratio 512, the window is 120x160 at (60,80), leaving 80-pixel bands top and bottom and
    // 60-pixel bands left and right.
    if(startY > 0) {
      g.fillRect(0, 0, screenW, startY);
    }

    final int decorFinalH = startY + decorH;
    if(decorFinalH < screenH) {
      g.fillRect(0, decorFinalH, screenW, screenH - startY - decorH);
    }

    if(startX > 0) {
      g.fillRect(0, 0, startX,  screenH);
    }

    final int decorFinalW = startX + decorW;
    if(decorFinalW < screenW) {
      g.fillRect(decorFinalW, 0, screenW - startX - decorW, screenH);
    }
  }
}
