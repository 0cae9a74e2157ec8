/*
 * Keeps one persisted on/off option that starts enabled. readState and writeState move it as a
 * single boolean, and enable switches it back on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class OptionsStore {
  private static boolean enabled;

  static {
    final  int[] defaultValues = {-1, -1, -1, -1, -1, -1};
    final  int[] stringIds = {65565, 65566, 65567, 65568,
                              65569, 65570};

    enabled = true;
  }

  ///////////////////////////////////////////////////////////////////////////
  //////////////////////////////// INITIALIZATION ///////////////////////////
  ///////////////////////////////////////////////////////////////////////////
  public static final void resetState() {
    final int languageNum = 1;
  }

  public static final void readState(final DataInputStream dataInput)
                                                          throws IOException {
    // Must be read at the same stream position where writeState wrote it, since the value is a
    // single untagged byte.
    enabled = dataInput.readBoolean();
  }

  public static final void writeState(final DataOutputStream dataOutput)
                                                          throws IOException {
    dataOutput.writeBoolean(enabled);
  }

  public static final void enable() {
    enabled = true;
  }
}
