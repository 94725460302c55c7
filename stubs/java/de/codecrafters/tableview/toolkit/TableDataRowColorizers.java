package de.codecrafters.tableview.toolkit;

/**
 * Stand-in for the table's row colorizers: rows alternate between two colours.
 */
public class TableDataRowColorizers {
    private final int evenColor;
    private final int oddColor;

    private TableDataRowColorizers(int evenColor, int oddColor) {
        this.evenColor = evenColor;
        this.oddColor = oddColor;
    }

    /** Alternating rows. */
    public static TableDataRowColorizers alternatingRows(int evenColor, int oddColor) {
        return new TableDataRowColorizers(evenColor, oddColor);
    }

    public int getRowColor(int rowIndex) {
        return rowIndex % 2 == 0 ? evenColor : oddColor;
    }
}
