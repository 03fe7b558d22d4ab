package com.zenvano.browser;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int delete_browsing_data_message = 0x7f080009;
        public static int mini_about_url = 0x7f08000a;
        public static int mini_report_url = 0x7f08000b;
        public static int mini_survey_url = 0x7f08000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int submarine_logo = 0x7f040014;
        public static int ic_submarine = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int Theme_Submarine_Base = 0x7f090006;
        public static int Theme_Submarine = 0x7f090005;
    }
}
