package app.text;

public final class IndexMath {
    public static int linearIndex(int row, int rowShift, int width, int offset) {
        // Row 2, rowShift 3, width 10, offset 4 gives 54.
        return (row + rowShift) * width + offset;
    }
}
