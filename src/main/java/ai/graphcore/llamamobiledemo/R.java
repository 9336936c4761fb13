package ai.graphcore.llamamobiledemo;

/**
 * A global assortment of resource IDs
 */
public final class R {
    // No instances
    private R() {
    }

    /**
     * Assorted color definitions for the UI
     */
    public static final class color {
        public static int black = 2130968608;

        public static int white = 2130968667;

        // No instances
        private color() {
        }
    }

    /**
     * App drawable ID numbers
     */
    public static final class drawable {
        public static int ic_photo_library_24 = 2131099751;
        public static int ic_photo_camera_24 = 2131099750;
        public static int ic_delete_24 = 2131099748;
        public static int ic_download_24 = 2131099749;

        // No instances
        private drawable() {
        }
    }

    /**
     * Icon IDs
     */
    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427330;
        public static int ic_launcher_foreground = 2131427329;

        // No instances
        private mipmap() {
        }
    }

    /**
     * IDs for strings
     */
    public static final class string {
        public static int app_name = 2131492892;

        // No instances
        private string() {
        }
    }

    /**
     * IDs for themes
     */
    public static final class style {
        public static int Theme_SquashedLlama = 2131558668;

        // No instances
        private style() {
        }
    }

    /**
     * XML resource IDs
     */
    public static final class xml {
        public static int data_extraction_rules = 2131689473;
        public static int backup_rules = 2131689472;

        // No instances
        private xml() {
        }
    }
}
