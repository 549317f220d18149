package com.nordadex.app;

/** Resource constants for GPS Buddies. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f050311;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_header = 0x7f070079;
        public static int bg_infowindow = 0x7f07007a;
        public static int ic_launcher = 0x7f0700aa;
        public static int ic_notification = 0x7f0700b6;
        public static int ic_share = 0x7f0700b8;
    }

    public static final class id {
        private id() {}

        public static int btnStart = 0x7f080064;
        public static int etGroup = 0x7f0800bd;
        public static int etName = 0x7f0800be;
        public static int etServer = 0x7f0800bf;
        public static int iw_sub = 0x7f0800f2;
        public static int iw_title = 0x7f0800f3;
        public static int map = 0x7f080102;
        public static int title = 0x7f0801dc;
        public static int tvHeader = 0x7f0801ee;
        public static int wrapGroup = 0x7f080203;
        public static int wrapName = 0x7f080204;
        public static int wrapServer = 0x7f080205;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 0x7f0b001c;
        public static int activity_map = 0x7f0b001d;
        public static int infowindow = 0x7f0b0031;
    }

    public static final class string {
        private string() {}

        public static int action_share = 0x7f0e001d;
        public static int action_start = 0x7f0e001e;
        public static int action_stop = 0x7f0e001f;
        public static int app_name = 0x7f0e0021;
        public static int error_group = 0x7f0e0056;
        public static int error_name = 0x7f0e0058;
        public static int error_server = 0x7f0e0059;
        public static int hint_group = 0x7f0e006c;
        public static int hint_name = 0x7f0e006d;
        public static int hint_server = 0x7f0e006e;
        public static int notif_channel = 0x7f0e00db;
        public static int notif_text = 0x7f0e00dc;
        public static int share_message = 0x7f0e00ee;
    }

    public static final class style {
        private style() {}

        public static int Theme_NordaDex = 0x7f0f0227;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f110000;
    }
}
