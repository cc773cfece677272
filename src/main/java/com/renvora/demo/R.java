package com.renvora.demo;

// Provides the style id Theme.RenvoRaDemo.
public final class R {
    private R() {}

    public static final class style {
        public static int Theme_RenvoRaDemo = 0x7f09000a;

        private style() {}
    }
}
