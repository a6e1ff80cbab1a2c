package lt.allevel.android.rp.remoteplayerlib;

public final class R
{
    private R() {}

    public static final class color
    {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f050250;
        public static final int purple_500 = 0x7f050251;
        public static final int purple_700 = 0x7f050252;
        public static final int teal_200 = 0x7f050268;
        public static final int teal_700 = 0x7f050269;
        public static final int white = 0x7f05026f;

        private color() {}
    }

    public static final class drawable
    {
        public static final int ic_launcher_background = 0x7f070084;
        public static final int ic_launcher_foreground = 0x7f070085;

        private drawable() {}
    }

    public static final class mipmap
    {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string
    {
        public static final int app_name = 0x7f0e001c;

        private string() {}
    }
}
