package de.a.a.d;

/**
 * Stand-in for the table's row colorizers: rows alternate between two colours.
 */
public class c_2 {
    private final int evenColor;
    private final int oddColor;

    private c_2(int evenColor, int oddColor) {
        this.evenColor = evenColor;
        this.oddColor = oddColor;
    }

    /** Alternating rows. */
    public static c_2 a(int evenColor, int oddColor) {
        return new c_2(evenColor, oddColor);
    }

    public int getRowColor(int rowIndex) {
        return rowIndex % 2 == 0 ? evenColor : oddColor;
    }
}
