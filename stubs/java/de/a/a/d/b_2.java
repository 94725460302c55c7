package de.a.a.d;

/**
 * Stand-in for the table's sort-state view providers (the arrows of sortable columns).
 */
public class b_2 {
    /** The provider with bright arrows. */
    public static b_2 b() {
        return new b_2();
    }
}
