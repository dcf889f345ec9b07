package fyi.interwoven.recorder;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080003;
        public static int title = 0x7f080037;
        public static int intro = 0x7f080013;
        public static int setup = 0x7f08002a;
        public static int step_overlay = 0x7f080031;
        public static int step_mic = 0x7f08002f;
        public static int step_notif = 0x7f080030;
        public static int allow = 0x7f080000;
        public static int allowed = 0x7f080001;
        public static int show_bubble = 0x7f08002b;
        public static int hide_bubble = 0x7f080012;
        public static int need_setup = 0x7f08001a;
        public static int recordings = 0x7f080026;
        public static int none = 0x7f08001d;
        public static int recording = 0x7f080024;
        public static int marks = 0x7f080017;
        public static int mark = 0x7f080015;
        public static int marked = 0x7f080016;
        public static int stop = 0x7f080032;
        public static int minutes = 0x7f080019;
        public static int channel_rec = 0x7f08000f;
        public static int channel_bubble = 0x7f08000e;
        public static int recording_text = 0x7f080025;
        public static int bubble_on = 0x7f080004;
        public static int bubble_text = 0x7f080005;
        public static int mic_needed = 0x7f080018;
        public static int failed = 0x7f080011;
        public static int saved = 0x7f080027;
        public static int send_hint = 0x7f080029;
        public static int send = 0x7f080028;
        public static int delete = 0x7f080010;
        public static int tag_interwoven = 0x7f080033;
        public static int tag_salati = 0x7f080036;
        public static int tag_q = 0x7f080035;
        public static int tag_other = 0x7f080034;
        public static int cancel = 0x7f08000d;
        public static int start = 0x7f08002c;
        public static int start_note = 0x7f08002d;
        public static int play = 0x7f080023;
        public static int language = 0x7f080014;
        public static int opt_title = 0x7f080022;
        public static int opt_time = 0x7f080021;
        public static int opt_apps = 0x7f08001e;
        public static int opt_taps_show = 0x7f080020;
        public static int opt_location = 0x7f08001f;
        public static int needs_usage = 0x7f08001c;
        public static int needs_location = 0x7f08001b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_app = 0x7f040000;
        public static int ic_stat = 0x7f040007;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
        public static int locales_config = 0x7f0b0001;
    }
}
