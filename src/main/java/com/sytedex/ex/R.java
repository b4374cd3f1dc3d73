package com.sytedex.ex;

public final class R {
    private R() {
    }

    public static final class color {
        public static int purple_500 = 0x7f05004b;
        public static int purple_700 = 0x7f05004c;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_brand_logo = 0x7f070059;
        public static int ic_launcher_background = 0x7f070060;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SytedexEx = 0x7f0e0114;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
        }
    }
}
