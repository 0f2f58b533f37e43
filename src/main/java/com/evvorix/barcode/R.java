package com.evvorix.barcode;

public final class R {
    private R() {
    }
}
