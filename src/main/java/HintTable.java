/*
 * Hands out one-time hint texts by index and persists which have been shown. loadLabel reads the
 * pair at index*2 from the two parallel tables, returns the text at most once and marks the index
 * shown. save and load move firstRun and then one flag per shown entry in the same order, and
 * reset clears those flags while leaving hintsEnabled alone.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HintTable {
    /** Interleaved pairs: 1 if shown even without hintsEnabled, hint id (-1 = no hint). */
    private static final int[] typeTable = {
            0, -1, 0, -1, 0, -1, 0, 145, 0, -1, 0, 146, 0, -1, 0, -1, 0, -1, 0, 131072, 0, -1,
            0, 65593, 0, -1, 0, -1, 0, -1, 0, 131074, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, -1, 0, 65592,
            0, -1, 0, -1, 0, 157, 0, -1, 0, -1, 0, 158, 0, -1, 0, -1, 0, 159, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, 131073, 0, -1, 0, -1, 0, -1, 0, 161, 0, -1, 0, -1, 1, 65536, 0, -1, 1, 65542, 0, 65543, 0,
            -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 65591, 0, 65546, 0, -1, 0, 65544, 0, -1, 0, 65594, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, 65548, 0, -1, 1, 65554, 0, -1, 0, 65555, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 65556, 0, -1, 0, -1, 0, -1, 0, -1, 0, 65558, 0, -1, 0, -1, 0,
            -1, 1, 65560, 0, -1, 0, -1, 1, 141
    };

    /**
     * Same layout; the odd entries are the text ids that get loaded.
     */
    private static final int[] idTable = {
            0, -1, 0, -1, 0, -1, 0, 145, 0, -1, 0, 146, 0, -1, 0, -1, 0, -1, 0, 131072, 0, -1, 0,
            65593, 0, -1, 0, -1, 0, -1, 0, 131074, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, -1, 0, 65592, 0,
            -1, 0, -1, 0, 157, 0, -1, 0, -1, 0, 158, 0, -1, 0, -1, 0, 159, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0,
            -1, 0, -1, 0, 131073, 0, -1, 0, -1, 0, -1, 0, 161, 0, -1, 0, -1, 1, 65536, 0, -1, 1, 65542, 0, 65543, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 0, 65591, 0, 65546, 0, -1, 0, 65544, 0, -1, 0, 65594, 0, -1, 0, -1, 0, -1, 0,
            -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, 65548, 0, -1, 1, 65554, 0, -1, 0, 65555, 0, -1, 0, -1, 0, -1, 0,
            -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 65556, 0, -1, 0, -1, 0, -1, 0, -1, 0, 65558, 0, -1, 0, -1, 0, -1,
            1, 65560, 0, -1, 0, -1, 1, 141
    };

    private static boolean firstRun = true;
    public static boolean hintsEnabled;

    /**
     * One flag per table pair, so an index must be below typeTable.length/2 or every lookup
     * throws.
     */
    private static boolean[] shown = new boolean[typeTable.length >> 1];

    public static final boolean isFirstRun() { return firstRun; }
    
    public static final void clearFirstRun() { firstRun = false; }

    public static final boolean isHintsEnabled() { return hintsEnabled; }
    
    public static final void setHintsEnabled(boolean value) { hintsEnabled = value; }
    
    /**
     * Returns null when the hint was already shown, has no entry, or hints are off and its type is
     * not 1. Otherwise each hint is returned once until reset.
     */
    public static final String loadLabel(int index) {
        // Even entry is the type, odd entry the hint slot: index 3 reads typeTable[6]=0 and
        // [7]=145, so it shows only while hintsEnabled; index 23 reads type 1 but -1, so it never
        // shows.
        int typeId = typeTable[index << 1];
        int offset = typeTable[(index << 1) + 1];
        // The returned string uses idTable, while the -1 check below uses typeTable.
        int textId = idTable[(index << 1) + 1];
        String label = null;
        
        if (!shown[index] && offset != -1 && (hintsEnabled || typeId == 1)) {
            label = Platform.getString(textId);
            // Marked before returning, so later calls with this index return null until reset or
            // load clears the flag.
            shown[index] = true;
        }
        return label;
    }

    public static final void load(DataInputStream dis) throws IOException {
        // Must read in save's order; a stream written with a different table length misaligns
        // every later read.
        firstRun = dis.readBoolean();
        for (int i = 0; i < shown.length; i++)
        	shown[i] = dis.readBoolean();
    }

    public static final void save(DataOutputStream dos) throws IOException {
        dos.writeBoolean(firstRun);
        for (int i = 0; i < shown.length; i++) 
        	dos.writeBoolean(shown[i]); 
    }

    /**
     * hintsEnabled is left unchanged.
     */
    public static final void reset() {
    	firstRun = true; 
        for (int i = 0; i < shown.length; i++) shown[i] = false;
    }
}
