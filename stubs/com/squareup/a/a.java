package com.squareup.a;

/**
 * Stand-in for an outside SDK's entry class that no served library provides. MivorioApplication
 * only reads its shared instance; nothing else is called on it.
 */
public class a {
    public static final a a = new a();
}
