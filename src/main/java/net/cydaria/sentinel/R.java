package net.cydaria.sentinel;

/** AAPT-generated resource IDs. */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_fg = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f04000b;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Sentinel = 0x7f0a000a;
    }
}
