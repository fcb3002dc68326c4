package br.com.talsatia;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_action_next_item = 0x7f070059;
        public static int ic_action_previous_item = 0x7f07005a;
        public static int ic_action_remove = 0x7f07005b;
        public static int ic_cdv_splashscreen = 0x7f070062;
        public static int ic_notification = 0x7f070063;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_monochrome = 0x7f0c0003;
    }

    public static final class string {
        private string() {
        }

        public static int activity_name = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int launcher_name = 0x7f0d0025;
    }

    public static final class color {
        private color() {
        }

        public static int cdv_background_color = 0x7f05002b;
        public static int cdv_splashscreen_background = 0x7f05002c;
        public static int cdv_splashscreen_icon_background = 0x7f05002d;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_App_SplashScreen = 0x7f0e0100;
        public static int Theme_Cordova_App_DayNight = 0x7f0e0117;
    }

    public static final class xml {
        private xml() {
        }

        public static int camera_provider_paths = 0x7f100000;
        public static int cdv_core_file_provider_paths = 0x7f100001;
        public static int config = 0x7f100002;
        public static int sharing_paths = 0x7f100003;
        public static int usb_device_filter = 0x7f100004;
    }
}
