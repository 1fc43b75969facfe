package com.dradatro.mpv;

public final class R {
    private R() {
    }
}
