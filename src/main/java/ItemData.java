import java.io.ByteArrayOutputStream;

/**
 * One page read back from the disk cache (DiskCache.readRecord): the file name, the page title,
 * the focus name and referrer, the raw record stream, and the live form state and view position
 * when the in-memory index still holds them.
 */
public final class ItemData {
    /** Cache file name. */
    public String fileName;
    /** Page title. */
    public String pageTitle;
    /** Focus name (anchor), or null. */
    public String anchor;
    /** Referrer, or null. */
    public String referrer;
    /** The saved record stream. */
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** The page's entry slots (Page.entry). */
    public Object[] payload;
    /** The page's form controls, or null. */
    public GameState[] states;
    /** View position saved with the page: scrollY = [0], focusOffset = [2], focusIndex = [3]. */
    public int scrollY;
    /**
     * Like scrollY, these stay 0 unless the in-memory index still held the page's view position.
     */
    public int focusOffset;
    public int focusIndex;
}
