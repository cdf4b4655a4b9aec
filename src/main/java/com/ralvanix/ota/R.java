package com.ralvanix.ota;

public final class R {

    public static final class color {
        public static int FF07A2F9 = 2130837504;
        public static int FFF2F6FE = 2130837505;
        public static int black = 2130837508;
        public static int purple_200 = 2130837513;
        public static int purple_500 = 2130837514;
        public static int purple_700 = 2130837515;
        public static int teal_200 = 2130837516;
        public static int teal_700 = 2130837517;
        public static int white = 2130837520;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2130968577;
        public static int app_icon_round = 2130968578;
        public static int folder = 2130968579;
        public static int home_selected = 2130968580;
        public static int home_unselected = 2130968581;
        public static int ic_launcher_background = 2130968588;
        public static int ic_launcher_foreground = 2130968589;
        public static int launch = 2130968590;
        public static int upgrade_selected = 2130968604;
        public static int upgrade_unselected = 2130968605;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int app_version = 2131296258;
        public static int bluetooth_device = 2131296259;
        public static int choose_firmware = 2131296267;
        public static int connect_back_device = 2131296270;
        public static int connect_device_first = 2131296271;
        public static int connect_status = 2131296272;
        public static int connected = 2131296273;
        public static int connecting = 2131296274;
        public static int connection_failed = 2131296275;
        public static int device_type = 2131296278;
        public static int device_version_higher_firmware = 2131296279;
        public static int download_loader = 2131296280;
        public static int file_choose = 2131296282;
        public static int file_not_exist = 2131296283;
        public static int firmware_version = 2131296284;
        public static int general_upgrade = 2131296285;
        public static int get_version = 2131296286;
        public static int home_title = 2131296287;
        public static int mandatory_upgrade = 2131296346;
        public static int not_connected = 2131296348;
        public static int ota_fail = 2131296352;
        public static int ota_success = 2131296353;
        public static int scan_device = 2131296356;
        public static int select_correct_file = 2131296357;
        public static int select_firmware_upgrade = 2131296358;
        public static int start_ota = 2131296360;
        public static int upgrade_confirm = 2131296367;
        public static int upgrade_file_error = 2131296368;
        public static int upgrade_file_not_match_device = 2131296369;
        public static int upgrade_firmware = 2131296370;
        public static int upgrade_notice_title = 2131296371;
        public static int upgrade_reconnect_notice = 2131296372;
        public static int upgrade_title = 2131296373;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RalvanixOTA = 2131361800;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {
        }
    }

    private R() {
    }
}
