/*
 * Holds persistent level progress: 100 flat slots addressed by stage and sub-level through
 * getSlotOffset, each with a best score, rating, revealed, flagged and done flag, plus an unlocked
 * flag per sub-level. updateStars stores a better score, rates it and may unlock the next
 * sub-level or stage, reveal the next slot, or set currentText and advancePending. The arrays come
 * from ensureArrays, reached by loadStep(0) or save, or from load, and reset nulls them, so
 * accessors need one of those first. Menu, input and paint calls pass straight to MenuScreens.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StageProgress {
    /** Text ids loaded when the last sub-level of a stage is cleared. */
    private static final int[] stageIds = { -1, 152, 65537, 65549, 65561 };

    /**
     * One row per stage; the row length minus one is the stage's sub-level count.
     */
    private static final int[][] slotLayout = {
        { -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 }
    };

    private static boolean[][] unlocked;
    private static boolean[] revealed;
    private static int[] bestScores;
    private static boolean[] flagged;
    private static boolean[] done;
    private static short[] stars;
    private static int stage, sub;
    private static int mode; 
    private static boolean savedFlag;
    private static int savedIndex, savedCount;
    private static String currentText;
    public static boolean paused;
    public static boolean advancePending;
    public static boolean lastInRow;

    public static final int getLoadSteps() { return 3; }

    public static final void loadStep(int step) {
    	// Only step 0 creates missing progress arrays; other steps go straight to the menu
    	// state.
    	if (step == 0) ensureArrays();
        MenuScreens.initState(step); 
    }

    private static final void ensureArrays() {
        try {
            // Slot 0 starts revealed so a fresh game has its first slot open.
            if (revealed == null) { revealed = new boolean[100]; revealed[0] = true; }
            if (unlocked == null) {
                unlocked = new boolean[slotLayout.length][];
                for (int i = 0; i < slotLayout.length; i++) {
                    // Row 0 gets one sub-level and the others three, matching slotLayout.
                    unlocked[i] = new boolean[getSubCount(i)];
                    for (int j = 0; j < getSubCount(i); j++) unlocked[i][j] = false;
                }
            }
            if (bestScores == null) bestScores = new int[100];
            if (stars == null) stars = new short[100];
            if (flagged == null) flagged = new boolean[100];
            if (done == null) done = new boolean[100];
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static final void onPause() { MenuScreens.flagDataChanged(); }
    public static final void release() { MenuScreens.dispose(); }
    
    public static final void setStage(int stage, int sub) { 
    	StageProgress.stage = stage; 
    	StageProgress.sub = sub; 
    }
    
    public static final void setMenuMode(boolean menuMode) { MenuScreens.setMenuMode(menuMode); }
    
    public static final int update(int delta) { return MenuScreens.handleKeyPress(delta); }
    
    public static final void paint(Graphics g) { MenuScreens.paint(g); }
    
    public static final void handleKey(int keyCode, int keyType) { MenuScreens.handleInput(keyCode, keyType); }
    
    public static final void handlePointer(int x, int y, int type) { MenuScreens.handleDrag(type, x, y); }
    
    public static final String getText() { return currentText; }
    
    public static final void clearText() { currentText = null; }
    
    public static final boolean isValidMode() { return mode == 0 || mode == 1 || mode == 2; }
    
    /**
     * Number of progress slots in each sub-level.
     */
    public static int getSlotCount(int row, int col) {
        // Counts and offsets agree: each offset plus its count is the next offset, e.g. 13+10=23
        // and 23+4=27, ending at slot 98; slot 99 lies past every sub-level and is only revealed
        // at the very end.
        return new int[][] {
            { 3 },
            { 10, 10, 4 },
            { 10, 10, 4 },
            { 10, 10, 4 },
            { 10, 10, 4 }
        }[row][col];
    }
    
    public static final int getSlotOffset(int stage, int sub) {
        return new int[][] {
            { 0 },
            { 3, 13, 23 },
            { 27, 37, 47 },
            { 51, 61, 71 },
            { 75, 85, 95 }
        }[stage][sub];
    }

    /**
     * A row of 2 gives 1 sub-level, a row of 4 gives 3.
     */
    public static final int getSubCount(int stage) { return slotLayout[stage].length - 1; }
    
    public static final boolean isUnlocked(int stage, int sub) { return unlocked[stage][sub]; }
    
    public static final void unlock(int stage, int sub) {
    	// In the limited game only stage 0 can unlock; later stages return with nothing changed.
    	if (DChocMIDlet.isLimitedGame) {
    		if (stage > 0) return;
    	}
        unlocked[stage][sub] = true;
        int offset = getSlotOffset(stage, sub);
        // Reveals the sub-level's first slot, which through revealIndex also makes that sub-level
        // the current one.
        reveal(offset);
    }
    
    public static final boolean isRevealed(int slot) { return revealed[slot]; }
    
    public static final void reveal(int offset) { revealed[offset] = true; revealIndex(offset); }
    
    public static final short getStars(int slot) { return stars[slot]; }
    
    public static final boolean isFlagged(int slot) { return flagged[slot]; }

    public static final int getMode() { return mode; }
    
    public static final void setMode(int mode) { StageProgress.mode = mode; }

    public static final int getCurrentStage() { return stage; }

    public static final int getCurrentSub() { return sub; }
    
    public static final int getNextIndex() {
        // A pending advance is consumed once; stage has already moved to the newly unlocked stage
        // through revealIndex, so stage - 1 is the one just finished.
        if (advancePending) { advancePending = false; return MenuScreens.chapterOf(StageProgress.stage - 1); }
        return MenuScreens.chapterOf(StageProgress.stage);
    }

    public static final short updateStars(int slot, int score) {
        short old = stars[slot];
        int count = 0;
        // Higher scores give lower counts: 666 and up is 1, 333 to 665 is 2, 1 to 332 is 3, and 0
        // or less is 0; a score of 500 rates 2.
        if (score >= 666) count = 1;
        else if (score >= 333) count = 2;
        else if (score >= 1) count = 3;
        
        // Only a strictly higher score is stored; otherwise this score's rating is returned and
        // nothing else changes.
        if (score > bestScores[slot]) {
            bestScores[slot] = score;
            stars[slot] = (short) count;

            // Progress moves only when the stored rating changes, and never in mode 99.
            if (old != count && mode != 99) {
                // Unlocking below may move the current stage, so work on copies.
                int stage = StageProgress.stage;
                int sub = StageProgress.sub;
	            boolean lastStage = stage == slotLayout.length - 1;
	            boolean lastSub = sub == getSubCount(stage) - 1;
	            boolean lastOfAll = lastSub && lastStage;
	            // For a last sub-level the next one is the following stage's first; after the
	            // final sub-level there is none, which counts as locked.
	            boolean nextLocked = !lastOfAll ? (lastSub ? !StageProgress.unlocked[stage + 1][0] : !unlocked[stage][sub + 1]) : true;
	            int offset = getSlotOffset(stage, sub);
            	// Last slot of this sub-level: stage 1, sub 2 spans slots 23 to 26.
            	int last = (offset + getSlotCount(stage, sub) - 1);
            	boolean allCleared = true;
            	boolean allRated = true;
            	
            	int lastIndex = -1;
            	// allCleared needs every slot rated 1 or 2, allRated needs none at 0, and
            	// lastIndex keeps the first slot rated 3.
            	for (int i = offset; i <= last; i++) {
            		if (stars[i] == 0 || stars[i] == 3) allCleared = false;
            		if (stars[i] == 0) allRated = false;
                    if (lastIndex == -1 && stars[i] == 3) lastIndex = i;
            	}
            	boolean isLastSlot = last == slot;

                if (allCleared) {
                	// Clearing the last sub-level of stages 1 to 3 awards that stage; stage 4 is
                	// awarded below, only with the final sub-level.
                	if (stage != 0 && lastSub) {
	                	if (stage == 1) { Constants.awardStage(1); }
	                	if (stage == 2) { Constants.awardStage(2); }
	                	if (stage == 3) { Constants.awardStage(3); }
                	}
                	if (lastOfAll) {
                		// Slot 99 opens here, and revealIndex points the menu at the last slot of
                		// the final sub-level.
                		if (stage == 4) { Constants.awardStage(4); reveal(99); }
                	} else if (nextLocked) {
                		if (lastSub) {
	                    	if (!lastStage) StageProgress.unlock(stage + 1, 0);
	                    	// The limited game refuses the unlock: the stage stays and nothing advances.
	                    	lastInRow = lastSub && unlocked[stage + 1][0];
	                        advancePending = lastInRow;
	                        // stageIds is indexed by the finished stage, 1 to 4 on this path.
	                        currentText = Platform.getString(stageIds[stage]);
                        }
                    	else { StageProgress.unlock(stage, sub + 1); }
                    }
                } else if (count != 0 && !revealed[slot + 1] && !isLastSlot) {
                    StageProgress.reveal(slot + 1);
                } else if (allRated && lastIndex != -1)
                    StageProgress.revealIndex(lastIndex);
            }
        }
        return (short) count;
    }
    
    /**
     * A flag can be set, but a false argument never clears it.
     */
    public static final void setFlag(int slot, boolean flag) { if (flag) flagged[slot] = flag; }
    
    public static final void markDone(int slot) { done[slot] = true; }
    
    public static final boolean isDone(int slot) { return done[slot]; }

    public static final void load(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // Row and column counts come from the stream, while the other arrays are fixed at 100 and
        // created only if missing.
        unlocked = new boolean[len][];
        for (int i = 0; i < len; i++) {
            int m = dis.readInt();
            unlocked[i] = new boolean[m];
            for (int j = 0; j < m; j++) unlocked[i][j] = dis.readBoolean();
        }
        if (revealed == null) revealed = new boolean[100];
        for (int i = 0; i < 100; i++) revealed[i] = dis.readBoolean(); 
        if (bestScores == null) bestScores = new int[100];
        for (int i = 0; i < 100; i++) bestScores[i] = dis.readInt();
        if (stars == null) stars = new short[100];
        for (int i = 0; i < 100; i++) stars[i] = dis.readShort();
        if (flagged == null) flagged = new boolean[100];
        for (int i = 0; i < 100; i++) flagged[i] = dis.readBoolean();
        if (done == null) done = new boolean[100];
        for (int i = 0; i < 100; i++) done[i] = dis.readBoolean();
        savedFlag = dis.readBoolean();
        savedIndex = dis.readInt();
        savedCount = dis.readInt(); 
        stage = dis.readInt();
        sub = dis.readInt();
    }

    public static final void save(DataOutputStream dos) throws IOException {
    	// Creates any missing array, so saving right after reset writes empty progress instead of
    	// failing.
    	ensureArrays();
        int n = unlocked.length;
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            int m = unlocked[i].length;
            dos.writeInt(m);
            for (int j = 0; j < m; j++) dos.writeBoolean(unlocked[i][j]);
        }
        for (int i = 0; i < 100; i++) dos.writeBoolean(revealed[i]);
        for (int i = 0; i < 100; i++) dos.writeInt(bestScores[i]);
        for (int i = 0; i < 100; i++) dos.writeShort(stars[i]);
        for (int i = 0; i < 100; i++) dos.writeBoolean(flagged[i]);
        for (int i = 0; i < 100; i++) dos.writeBoolean(done[i]);
        dos.writeBoolean(savedFlag);
        dos.writeInt(savedIndex);
        dos.writeInt(savedCount);
        dos.writeInt(stage);
        dos.writeInt(sub);
    }

    public static final void reset() {
    	revealed = null;
    	unlocked = null;
    	bestScores = null;
    	stars = null;
    	flagged = null;
    	done = null;
        savedFlag = false;
        // mode, currentText, paused, advancePending and lastInRow keep their values.
        savedIndex = savedCount = stage = sub = 0;
    }

    public static void setTestMode(boolean active) { MenuScreens.setSkipKeyEnabled(active); }
    
    /**
     * Maps a flat slot index back to stage, sub-level and position by walking sub-levels in
     * getSlotOffset's order, then makes that sub-level current and sets the menu's return
     * position: target 15 passes 3 slots of stage 0 and 10 of stage 1 sub 0, giving setStage(1, 1)
     * and return index 2.
     */
    private static final void revealIndex(int target) {
    	int index = 0;
    	// Slot 99 lies past every counted slot, so it points at the last entry of the final
    	// sub-level instead: sub-level 2 of stage 4 has four slots, giving return index 3.
    	if (target == 99) {
    		int last = getSubCount(slotLayout.length - 1) - 1;
    		int limit = getSlotCount(slotLayout.length - 1, last);
    		MenuScreens.setReturnIndex(limit - 1);
    		return;
    	}
        for (int i = 0; i < slotLayout.length; i++) {
            for (int j = 0; j < getSubCount(i); j++) {
                int limit = getSlotCount(i, j);
                for (int k = 0; k < limit; k++) {
                    if (index == target) {
                        setStage(i, j);
                        MenuScreens.setReturnIndex(k);
                        return;
                    }
                    index++;
                }
            }
        }
	}
}
