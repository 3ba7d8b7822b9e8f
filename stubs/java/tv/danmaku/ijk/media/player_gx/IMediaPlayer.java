// Stand-in for tv.danmaku.ijk.media.player_gx.IMediaPlayer, the player interface of the maker's
// build of ijkplayer (native, not available). Only the prepared listener the app uses is kept.
package tv.danmaku.ijk.media.player_gx;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer iMediaPlayer);
    }
}
