package com.lansatra.tv;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f05004f;
        public static int splash_overlay = 0x7f05003b;
        public static int error_overlay = 0x7f05002b;
        public static int error_retry_text = 0x7f05002c;
        public static int update_banner = 0x7f05004d;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f040000;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int splash_background = 0x7f040016;
        public static int splash_logo = 0x7f040017;
    }

    public static final class style {
        private style() {}
        public static int Theme_SprTv = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
