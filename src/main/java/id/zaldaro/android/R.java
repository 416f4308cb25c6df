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

    public static final class string {
        private string() {}
        public static int ParticipantFmt = 0x7f0a0072;
        public static int StatusSending = 0x7f0a0073;
        public static int StatusReceiving = 0x7f0a0074;
        public static int FolderNote = 0x7f0a0075;
        public static int Cancel = 0x7f0a0076;
        public static int ResultSuccess = 0x7f0a0077;
        public static int ResultFailed = 0x7f0a0078;
        public static int Close = 0x7f0a0079;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
