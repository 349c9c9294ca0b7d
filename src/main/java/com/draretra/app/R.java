package com.draretra.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int notification_icon = 2130968605;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int gcm_defaultSenderId = 2131296276;
        public static int google_api_key = 2131296277;
        public static int google_app_id = 2131296278;
        public static int project_id = 2131296279;
        private string() {}
    }

    public static final class xml {
        public static int camera_paths = 2131492864;
        public static int update_paths = 2131492865;
        private xml() {}
    }
}
