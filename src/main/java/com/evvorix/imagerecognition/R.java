package com.evvorix.imagerecognition;

public final class R {
    private R() {}

}
