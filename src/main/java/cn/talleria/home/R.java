package cn.talleria.home;

/**
 * Resource identifiers for the Moon Desk UI.
 */
public final class R {

    public static final class layout {

        public static final int activation = 0x7f030000;
    }

    public static final class id {

        public static final int activation_content = 0x7f020001;
        public static final int activation_code = 0x7f020000;
        public static final int direct_status = 0x7f020005;
        public static final int direct_options = 0x7f020004;
        public static final int direct_actions = 0x7f020003;
        public static final int code_label = 0x7f020002;
    }

    public static final class drawable {

        public static final int film = 0x7f010003;
        public static final int mark = 0x7f010004;
        public static final int album = 0x7f010000;
        public static final int cinema = 0x7f010002;
        public static final int banner = 0x7f010001;
        public static final int room = 0x7f010006;
        public static final int night = 0x7f010005;
    }
}
