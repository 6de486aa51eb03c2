package com.beltano.carcast;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int bitrate_labels = 0x7f030000;
        public static int bitrate_values = 0x7f030001;
        public static int connection_mode_labels = 0x7f030002;
        public static int connection_mode_values = 0x7f030003;
        public static int density_labels = 0x7f030004;
        public static int density_values = 0x7f030005;
        public static int fps_labels = 0x7f030006;
        public static int fps_values = 0x7f030007;
        public static int long_edge_labels = 0x7f030008;
        public static int long_edge_values = 0x7f030009;
        public static int stop_delay_labels = 0x7f03000a;
        public static int stop_delay_values = 0x7f03000b;
    }

    public static final class color {
        private color() {}
        public static int brand_accent = 0x7f060021;
        public static int brand_accent_dim = 0x7f060022;
        public static int brand_bg = 0x7f060023;
        public static int brand_danger = 0x7f060024;
        public static int brand_muted = 0x7f060025;
        public static int brand_on_accent = 0x7f060026;
        public static int brand_outline = 0x7f060027;
        public static int brand_surface = 0x7f060028;
        public static int brand_surface_high = 0x7f060029;
        public static int brand_text = 0x7f06002a;
        public static int ic_launcher_background = 0x7f060069;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 0x7f08007b;
        public static int bg_chip = 0x7f08007c;
        public static int bg_choice = 0x7f08007d;
        public static int ic_back = 0x7f08008d;
        public static int ic_cast = 0x7f080094;
        public static int ic_launcher_background = 0x7f08009a;
        public static int ic_launcher_foreground = 0x7f08009b;
        public static int ic_launcher_monochrome = 0x7f08009c;
        public static int ic_logo = 0x7f08009d;
        public static int ic_settings = 0x7f0800a7;
        public static int ill_bluetooth = 0x7f0800a8;
        public static int ill_browser = 0x7f0800a9;
        public static int ill_car = 0x7f0800aa;
        public static int ill_connect = 0x7f0800ab;
        public static int ill_hotspot = 0x7f0800ac;
        public static int ill_mode = 0x7f0800ad;
        public static int ill_permission = 0x7f0800ae;
    }

    public static final class id {
        private id() {}
        public static int address = 0x7f090047;
        public static int connect_card = 0x7f09007f;
        public static int hero_image = 0x7f0900d7;
        public static int mode_builtin = 0x7f090119;
        public static int mode_chip = 0x7f09011a;
        public static int mode_mirror = 0x7f09011b;
        public static int notification_warning = 0x7f09014f;
        public static int onboarding_action = 0x7f090152;
        public static int onboarding_body = 0x7f090153;
        public static int onboarding_image = 0x7f090154;
        public static int onboarding_modes = 0x7f090155;
        public static int onboarding_next = 0x7f090156;
        public static int onboarding_previous = 0x7f090157;
        public static int onboarding_progress = 0x7f090158;
        public static int onboarding_root = 0x7f090159;
        public static int onboarding_second_action = 0x7f09015a;
        public static int onboarding_skip = 0x7f09015b;
        public static int onboarding_status = 0x7f09015c;
        public static int onboarding_step_title = 0x7f09015d;
        public static int open_about = 0x7f09015e;
        public static int open_debugging = 0x7f09015f;
        public static int open_guide = 0x7f090160;
        public static int open_notifications = 0x7f090161;
        public static int open_settings = 0x7f090173;
        public static int other_addresses = 0x7f090174;
        public static int pairing_code = 0x7f090179;
        public static int pairing_port = 0x7f09017a;
        public static int pairing_state = 0x7f09017b;
        public static int pairing_submit = 0x7f09017c;
        public static int pin = 0x7f090187;
        public static int root = 0x7f09019b;
        public static int saver_hint = 0x7f0901a1;
        public static int saver_root = 0x7f0901a2;
        public static int settings_back = 0x7f0901ba;
        public static int settings_container = 0x7f0901bb;
        public static int settings_root = 0x7f0901bc;
        public static int setup_root = 0x7f0901bd;
        public static int setup_status = 0x7f0901be;
        public static int status = 0x7f0901e2;
        public static int status_title = 0x7f0901e3;
        public static int toggle = 0x7f09020e;
        public static int usage = 0x7f090222;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int activity_onboarding = 0x7f0c001d;
        public static int activity_screen_saver = 0x7f0c001e;
        public static int activity_settings = 0x7f0c001f;
        public static int activity_setup = 0x7f0c0020;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {}
        public static int action_open_guide = 0x7f10001b;
        public static int action_share_diagnostics = 0x7f10001c;
        public static int action_start = 0x7f10001d;
        public static int action_stop = 0x7f10001e;
        public static int alert_channel = 0x7f10001f;
        public static int alert_shell_lost_title = 0x7f100020;
        public static int app_name = 0x7f100022;
        public static int chip_builtin = 0x7f100033;
        public static int chip_mirror = 0x7f100034;
        public static int choice_recommended = 0x7f100035;
        public static int choice_title_builtin = 0x7f100036;
        public static int choice_title_mirror = 0x7f100037;
        public static int connect_others = 0x7f100039;
        public static int error_audio = 0x7f10003c;
        public static int error_consent = 0x7f10003d;
        public static int error_mirror_auto = 0x7f10003f;
        public static int error_not_paired = 0x7f100040;
        public static int error_shell_lost = 0x7f100041;
        public static int error_shell_lost_repeated = 0x7f100042;
        public static int error_shell_reconnecting = 0x7f100043;
        public static int error_start = 0x7f100044;
        public static int error_wireless = 0x7f100045;
        public static int label_address = 0x7f10004d;
        public static int label_copied = 0x7f10004e;
        public static int label_no_address = 0x7f10004f;
        public static int label_pin = 0x7f100050;
        public static int mode_builtin = 0x7f100078;
        public static int mode_locked = 0x7f100079;
        public static int mode_mirror = 0x7f10007a;
        public static int notification_channel = 0x7f1000c0;
        public static int notification_standby = 0x7f1000c1;
        public static int notification_title = 0x7f1000c2;
        public static int onboarding_bluetooth_body = 0x7f1000c3;
        public static int onboarding_bluetooth_choose = 0x7f1000c4;
        public static int onboarding_bluetooth_empty = 0x7f1000c5;
        public static int onboarding_bluetooth_selected = 0x7f1000c6;
        public static int onboarding_bluetooth_title = 0x7f1000c7;
        public static int onboarding_browser_body = 0x7f1000c8;
        public static int onboarding_browser_title = 0x7f1000c9;
        public static int onboarding_builtin_action = 0x7f1000ca;
        public static int onboarding_builtin_body = 0x7f1000cb;
        public static int onboarding_builtin_title = 0x7f1000cc;
        public static int onboarding_car_body = 0x7f1000cd;
        public static int onboarding_car_title = 0x7f1000ce;
        public static int onboarding_choice_builtin = 0x7f1000cf;
        public static int onboarding_choice_mirror = 0x7f1000d0;
        public static int onboarding_hotspot_body = 0x7f1000d1;
        public static int onboarding_hotspot_title = 0x7f1000d2;
        public static int onboarding_mode_body = 0x7f1000d3;
        public static int onboarding_mode_title = 0x7f1000d4;
        public static int onboarding_next = 0x7f1000d5;
        public static int onboarding_open_hotspot = 0x7f1000d6;
        public static int onboarding_previous = 0x7f1000d7;
        public static int onboarding_progress = 0x7f1000d8;
        public static int onboarding_skip = 0x7f1000d9;
        public static int onboarding_start = 0x7f1000da;
        public static int onboarding_title = 0x7f1000db;
        public static int pairing_code_hint = 0x7f1000dc;
        public static int pairing_code_short = 0x7f1000dd;
        public static int pairing_done = 0x7f1000de;
        public static int pairing_enter = 0x7f1000df;
        public static int pairing_failed = 0x7f1000e0;
        public static int pairing_port_hint = 0x7f1000e1;
        public static int pairing_port_note = 0x7f1000e2;
        public static int pairing_ready = 0x7f1000e3;
        public static int pairing_scanning = 0x7f1000e4;
        public static int pairing_shell_failed = 0x7f1000e5;
        public static int pairing_state_idle = 0x7f1000e6;
        public static int pairing_state_searching = 0x7f1000e7;
        public static int pairing_timeout = 0x7f1000e8;
        public static int pairing_waiting = 0x7f1000e9;
        public static int pairing_working = 0x7f1000ea;
        public static int pref_auto_airplane = 0x7f1000f0;
        public static int pref_auto_airplane_summary = 0x7f1000f1;
        public static int pref_auto_hotspot = 0x7f1000f2;
        public static int pref_auto_launch = 0x7f1000f3;
        public static int pref_auto_music = 0x7f1000f4;
        public static int pref_bitrate = 0x7f1000f5;
        public static int pref_bluetooth = 0x7f1000f6;
        public static int pref_category_advanced = 0x7f1000f7;
        public static int pref_category_apps = 0x7f1000f8;
        public static int pref_category_audio = 0x7f1000f9;
        public static int pref_category_auto = 0x7f1000fa;
        public static int pref_category_network = 0x7f1000fb;
        public static int pref_category_video = 0x7f1000fc;
        public static int pref_connection_mode = 0x7f1000fd;
        public static int pref_density = 0x7f1000fe;
        public static int pref_forget_viewers = 0x7f1000ff;
        public static int pref_forget_viewers_done = 0x7f100100;
        public static int pref_forget_viewers_summary = 0x7f100101;
        public static int pref_fps = 0x7f100102;
        public static int pref_guide = 0x7f100103;
        public static int pref_hotspot_off = 0x7f100104;
        public static int pref_keep_awake = 0x7f100105;
        public static int pref_keep_awake_summary = 0x7f100106;
        public static int pref_long_edge = 0x7f100107;
        public static int pref_navigation = 0x7f100108;
        public static int pref_none = 0x7f100109;
        public static int pref_port = 0x7f10010a;
        public static int pref_port_invalid = 0x7f10010b;
        public static int pref_share_diagnostics = 0x7f10010c;
        public static int pref_share_diagnostics_empty = 0x7f10010d;
        public static int pref_shell = 0x7f10010e;
        public static int pref_standby = 0x7f10010f;
        public static int pref_standby_summary = 0x7f100110;
        public static int pref_start_on_power = 0x7f100111;
        public static int pref_start_on_power_summary = 0x7f100112;
        public static int pref_stop_delay = 0x7f100113;
        public static int pref_virtual_address = 0x7f100114;
        public static int pref_virtual_address_summary = 0x7f100115;
        public static int pref_wifi_audio = 0x7f100116;
        public static int pref_wifi_audio_summary = 0x7f100117;
        public static int safety_notice = 0x7f100119;
        public static int saver_hint = 0x7f10011a;
        public static int settings_title = 0x7f10011f;
        public static int setup_developer_off = 0x7f100120;
        public static int setup_intro = 0x7f100121;
        public static int setup_not_ready = 0x7f100122;
        public static int setup_notification_off = 0x7f100123;
        public static int setup_open_about = 0x7f100124;
        public static int setup_open_debugging = 0x7f100125;
        public static int setup_open_notifications = 0x7f100126;
        public static int setup_ready = 0x7f100127;
        public static int setup_step1 = 0x7f100128;
        public static int setup_step1_title = 0x7f100129;
        public static int setup_step2 = 0x7f10012a;
        public static int setup_step2_title = 0x7f10012b;
        public static int setup_step3 = 0x7f10012c;
        public static int setup_step3_title = 0x7f10012d;
        public static int setup_title = 0x7f10012e;
        public static int shell_mirror = 0x7f10012f;
        public static int shell_not_paired = 0x7f100130;
        public static int shell_paired = 0x7f100131;
        public static int shell_ready = 0x7f100132;
        public static int status_idle = 0x7f100136;
        public static int status_independent = 0x7f100137;
        public static int status_running = 0x7f100138;
        public static int status_watching = 0x7f100139;
        public static int title_connected = 0x7f10013b;
        public static int title_error = 0x7f10013c;
        public static int title_idle = 0x7f10013d;
        public static int title_waiting = 0x7f10013e;
        public static int usage = 0x7f10013f;
    }

    public static final class style {
        private style() {}
        public static int Tenect = 0x7f1101d9;
        public static int Tenect_Button = 0x7f1101da;
        public static int Tenect_Button_Outlined = 0x7f1101db;
        public static int Tenect_Label = 0x7f1101dc;
        public static int Theme_Tenect = 0x7f1102dc;
    }

    public static final class xml {
        private xml() {}
        public static int preferences = 0x7f130004;
    }
}
