package com.b.a.a.a;

/**
 * Stand-in for a product's details; the billing stand-in serves none.
 */
public class h {
}
