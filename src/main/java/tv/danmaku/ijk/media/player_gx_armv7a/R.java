package tv.danmaku.ijk.media.player_gx_armv7a;

public final class R {
    private R() {}

    public static final class string {
        public static final int ijkplayer_dummy = 0x7f100071;

        private string() {}
    }
}
