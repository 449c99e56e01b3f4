/**
 * A soft-key label that BrowserScreen draws at the bottom of the screen. The type says what
 * pressing the key does; its numbers follow the types of javax.microedition.lcdui.Command.
 */
public final class SoftKey {

    /** Nothing (a blank key). */
    public static final int NONE = 0;
    /** Submits the form of the focused control, else the page's first form. */
    public static final int SUBMIT = 1;
    /** Goes back one page. */
    public static final int BACK = 2;
    /** The same as BACK. */
    public static final int CANCEL = 3;
    /** Follows the focused link; else submits the form; else goes back. */
    public static final int OK = 4;
    /** Opens the options menu. */
    public static final int MENU = 5;
    /** Saves the state and ends the program. */
    public static final int EXIT = 7;
    /** Opens the built-in page whose code is the priority. */
    public static final int PAGE = 9;
    /** Accepts the licence and opens the start page; once accepted, goes back. */
    public static final int ACCEPT = 10;

    /**
     * These fields are public and can be changed after construction.
     */
    public String label;
    public int type;
    /**
     * For PAGE, this holds the code of the built-in page to open.
     */
    public int priority;

    /**
     * Types 6 and 8 of Command have no constant here.
     */
    public SoftKey(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }
}
