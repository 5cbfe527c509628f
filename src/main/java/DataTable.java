/**
 * Per-level records read from "/l": pairs of enemy start cell and path group.
 */
public final class DataTable {

    /**
     * One byte array per level; each enemy takes two bytes: start cell, then path group.
     */
    public static byte[][] records;
}
