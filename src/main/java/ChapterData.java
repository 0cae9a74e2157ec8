/**
 * Chapter names are the texts of file 6, one per chapter 0..4.
 */
public final class ChapterData {
	public static final int getNameId(int chapter) { return (6 << 16) | chapter; }
}
