package id.zaldaro.android;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Zaldaro = 0x7f0b0009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int ic_launcher_monochrome = 0x7f04001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
