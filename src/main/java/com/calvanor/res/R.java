package com.calvanor.res;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int notification_is_toast = 2130968579;

        private bool() {
        }
    }

    public static final class color {
        public static final int ic_launcher_background = 2131034139;
        public static final int notice_icon_background = 2131034140;

        private color() {
        }
    }

    public static final class drawable {
        public static final int app_icon = 2131165190;
        public static final int gc_overlay_spinner = 2131165210;
        public static final int push_icon = 2131165235;
        public static final int rounded_corners = 2131165236;
        public static final int spinner_1 = 2131165237;
        public static final int spinner_10 = 2131165238;
        public static final int spinner_11 = 2131165239;
        public static final int spinner_12 = 2131165240;
        public static final int spinner_2 = 2131165241;
        public static final int spinner_3 = 2131165242;
        public static final int spinner_4 = 2131165243;
        public static final int spinner_5 = 2131165244;
        public static final int spinner_6 = 2131165245;
        public static final int spinner_7 = 2131165246;
        public static final int spinner_8 = 2131165247;
        public static final int spinner_9 = 2131165248;

        private drawable() {
        }
    }

    public static final class id {
        public static final int modal_overlay_container = 2131296362;

        private id() {
        }
    }

    public static final class layout {
        public static final int modal_overlay_container = 2131427344;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_background = 2131492867;
        public static final int ic_launcher_foreground = 2131492868;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int amazon_gc_prototype = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623945;
        public static final int appid = 2131623946;
        public static final int fcm_default_web_client_id = 2131623981;
        public static final int fcm_firebase_database_url = 2131623983;
        public static final int fcm_gcm_defaultSenderId = 2131623984;
        public static final int fcm_google_api_key = 2131623985;
        public static final int fcm_google_app_id = 2131623986;
        public static final int fcm_google_crash_reporting_api_key = 2131623987;
        public static final int fcm_google_storage_bucket = 2131623988;
        public static final int fcm_project_id = 2131623989;
        public static final int notification_message = 2131624005;
        public static final int push = 2131624019;
        public static final int repro_channel_description = 2131624020;
        public static final int repro_channel_name = 2131624021;
        public static final int return_activity = 2131624022;

        private string() {
        }
    }

    public static final class style {
        public static final int GCAlert = 2131689474;
        public static final int GCOverlay = 2131689475;

        private style() {
        }
    }
}
