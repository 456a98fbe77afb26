/*
 * ARGB colour ints shared across the UI; WHITE is -1, the same bits as 0xFFFFFFFF.
 */
package ru.calveria.cartography;

/** Shared application colour constants. */
final class UiColors {
    static final int WHITE = -1, SURFACE = 0xfff8fafc, BORDER = 0xffe2e8f0,
            RIPPLE = 0x332f4a94, BLUE = 0xff2f4a94, SELECTED = 0xffe6ecf8,
            MUTED = 0xff475569, NAVY = 0xff071426;

    private UiColors() {}
}
