package com.calvanor.assets;

public final class R {
    private R() {
    }
}
