package com.zenlario.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 0x7f07006a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_fg = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int kb_navy  = 0x7f050037;
        public static int kb_green = 0x7f050036;
        public static int kb_dark  = 0x7f050035;
        public static int kb_white = 0x7f050038;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZenlaRio = 0x7f0e010a;
    }
}
