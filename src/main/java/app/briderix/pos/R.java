package app.briderix.pos;

/**
 * Minimal Android resource identifiers.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f080000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BriderixPOS = 0x7f0a0005;

        private style() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0c0003;
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }
}
