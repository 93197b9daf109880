package com.jalvelin.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorBackground = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int colorText = 2131034163;
        public static int ic_launcher_background = 2131034223;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165349;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_connect_server = 2131230820;
        public static int btn_use_default_server = 2131230821;
        public static int server_setup_panel = 2131231116;
        public static int server_setup_status = 2131231117;
        public static int server_url_input = 2131231118;
        public static int webview = 2131231218;

        private id() {
        }
    }

    public static final class integer {
        public static int google_play_services_version = 2131296264;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_description = 2131689500;
        public static int app_name = 2131689501;
        public static int asset_statements = 2131689503;
        public static int server_setup_connect = 2131689656;
        public static int server_setup_error_empty = 2131689657;
        public static int server_setup_error_unreachable = 2131689658;
        public static int server_setup_hint = 2131689659;
        public static int server_setup_label = 2131689660;
        public static int server_setup_placeholder = 2131689661;
        public static int server_setup_title = 2131689662;
        public static int server_setup_use_default = 2131689663;
        public static int server_setup_validating = 2131689664;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int LaunchTheme = 2131755299;
        public static int Theme_JalveLin = 2131755635;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
