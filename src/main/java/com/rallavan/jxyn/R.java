package com.rallavan.jxyn;

public final class R {
    public static final class drawable {
        public static int ic_jieyin = 0x7f010000;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int telegram_channel_url = 0x7f020001;
        public static int telegram_group_url = 0x7f020002;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_JieYin = 0x7f030000;

        private style() {
        }
    }

    private R() {
    }
}
