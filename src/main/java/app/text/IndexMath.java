package app.text;

public final class IndexMath {
    public static int linearIndex(int row, int col, int width, int offset) {
        // Row 2, col 3, width 10, offset 4 gives 54.
        return (row + col) * width + offset;
    }
}
