package com.prirerex.loc.license;

public final class R {

    public static final class raw {
        public static int license_pub = 2131755008;

        private raw() {
        }
    }

    private R() {
    }
}
