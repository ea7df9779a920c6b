package com.calvirio.assistant;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int kakao_accessibility_config = 2131427328;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
    }
}
