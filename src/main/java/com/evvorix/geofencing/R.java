package com.evvorix.geofencing;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int la_app_name                             = 0x7f11020d;
    }

}
