package net.talritix.trannature;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int talritix_logo = 0x7f010000;
        public static int trannature_banner = 0x7f010001;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f030000;
    }
}
