package com.mivorio.dev626263.app690063;

/**
 * Intents the screens hand to other apps and to their own sections.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Whether setting a wallpaper is barred on this device; it never is. */
    public static boolean isRestricted() {
        return false;
    }
}
