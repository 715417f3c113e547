package com.draberel.android_tools;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131820885;
        public static final int open_with = 2131821355;

        private string() {}
    }
}
