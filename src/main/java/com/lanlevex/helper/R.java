package com.lanlevex.helper;

/**
 * 助手应用的资源 ID。
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_helper = 0x7f020000;

        private drawable() {}
    }

    public static final class color {
        public static int bg = 0x7f010000;
        public static int card = 0x7f010001;
        public static int text = 0x7f010004;
        public static int dim = 0x7f010002;
        public static int sprout = 0x7f010003;

        private color() {}
    }

    public static final class style {
        public static int Theme_Helper = 0x7f040000;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {}
    }
}
