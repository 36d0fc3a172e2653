package com.melranix.calls;

public final class R {
    private R() {}
}
