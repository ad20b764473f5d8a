package com.pritelio.sdk;

public final class R {
    public static final class string {

        public static final int date_timestamp = 2131886258;
        public static final int day_ago = 2131886259;
        public static final int days_ago = 2131886260;
        public static final int error_signing_transaction = 2131886308;
        public static final int error_updating_token = 2131886309;
        public static final int hour_ago = 2131886369;
        public static final int hours_ago = 2131886370;
        public static final int minute_ago = 2131886531;
        public static final int minutes_ago = 2131886532;
        public static final int seconds_ago = 2131886719;
        public static final int signing_cancelled = 2131886739;
        public static final int signing_timeout = 2131886740;
        public static final int today = 2131886770;
        public static final int transaction_cancelled = 2131886771;
        public static final int transaction_cancelled_remotely = 2131886772;
        public static final int unexpected_request = 2131886780;
        public static final int yesterday = 2131886816;
    }

    public static final class xml {
        public static final int pritelio_file_paths = 2132082689;
    }
}
