package de.codecrafters.tableview.toolkit;

/**
 * Stand-in for the table's sort-state view providers (the arrows of sortable columns).
 */
public class SortStateViewProviders {
    /** The provider with bright arrows. */
    public static SortStateViewProviders brightArrows() {
        return new SortStateViewProviders();
    }
}
