package com.renvora.sdk;

// Resource class of the SDK library. Declares no resources.
public final class R {
    private R() {}
}
