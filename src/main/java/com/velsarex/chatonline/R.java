package com.velsarex.chatonline;

/** Application resource identifiers. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f020002;
        public static int white = 0x7f020012;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int webViewChat = 0x7f050055;
        public static int rootContainer = 0x7f050040;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int gcm_defaultSenderId = 0x7f0a001c;
        public static int google_api_key = 0x7f0a001d;
        public static int google_app_id = 0x7f0a001e;
        public static int google_crash_reporting_api_key = 0x7f0a001f;
        public static int google_storage_bucket = 0x7f0a0020;
        public static int project_id = 0x7f0a0021;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int logo = 0x7f04001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ChatOnline = 0x7f0b0005;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
        public static int styles = 0x7f0d0003;
    }
}
