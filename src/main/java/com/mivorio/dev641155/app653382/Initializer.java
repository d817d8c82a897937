package com.mivorio.dev641155.app653382;

/**
 * Start-up step that MivorioApplication runs between its two singletons. The app has nothing to
 * set up at this point yet, so it only marks the place in the start order.
 */
public final class Initializer
{
    private Initializer()
    {
    }

    public static void initialize()
    {
    }
}
