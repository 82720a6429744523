package com.Allabex.Api;

public final class R {
    private R() {}
}
