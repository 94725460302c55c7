package com.b.a.a.a;

/**
 * Stand-in for a purchase's details.
 */
public class i {
}
