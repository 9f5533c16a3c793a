/*
 * Two integer constants that tell a create mode from an open mode.
 */
package elrato.pocket;

public class SelectionMode {
    public static final int MODE_CREATE = 0;
    public static final int MODE_OPEN   = 1;
}
