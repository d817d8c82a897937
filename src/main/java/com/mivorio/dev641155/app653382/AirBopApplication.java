package com.mivorio.dev641155.app653382;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base: a plain Application that registers for
 * no push messages.
 */
public class AirBopApplication extends Application
{
}
