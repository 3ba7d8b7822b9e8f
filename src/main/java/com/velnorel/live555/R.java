package com.velnorel.live555;

/** @noinspection ALL*/
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 2131099695;

        public static final int colorPrimary = 2131099696;

        public static final int colorPrimaryDark = 2131099697;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background = 2131230980;

        public static final int ic_launcher_foreground = 2131230981;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131558401;

        public static final int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131755085;
    }
}
