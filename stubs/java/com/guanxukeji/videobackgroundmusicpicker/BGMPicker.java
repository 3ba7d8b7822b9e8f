// Stand-in for com.guanxukeji.videobackgroundmusicpicker.BGMPicker, the maker's background-music
// library (music chooser activity, player and audio/video muxer; not available). The chooser is a
// small activity showing a dialog over the audio files of the app's music folder, the choice is kept in SharedPreferences,
// the player is android.media.MediaPlayer, and there is no muxer: coverVideoBGM copies the video.
package com.guanxukeji.videobackgroundmusicpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BGMPicker {

    private static final String TAG = "BGMPicker";
    private static final String PREFS_NAME = "bgm_picker";
    private static final String KEY_BGM_MODE = "bgm_mode";
    private static final String KEY_BGM_PATH = "bgm_path";
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".amr", ".opus", ".mid"};

    private static MediaPlayer sMediaPlayer;

    private BGMPicker() {
    }

    public interface CoverBGMCallback {
        void onResult(boolean success, String msg);

        void onCancel();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOpenBGMMode(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(KEY_BGM_MODE, false) && preferences.getString(KEY_BGM_PATH, null) != null;
    }

    /**
     * The chosen file's name, or "" when none is chosen.
     */
    public static String getBGMName(Context context) {
        String path = getPreferences(context).getString(KEY_BGM_PATH, null);
        return path == null ? "" : new File(path).getName();
    }

    /**
     * Opens ChooseActivity, the music chooser screen; the caller sees the choice when it resumes.
     */
    public static void launchMusicChooseActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ChooseActivity.class));
    }

    /**
     * A dialog listing "None" and the audio files of getExternalFilesDir(DIRECTORY_MUSIC), over a
     * see-through screen that closes with it. Choosing a file keeps it with BGM mode on; "None"
     * turns the mode off.
     */
    public static class ChooseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Context appContext = getApplicationContext();
            File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            final File[] musicFiles = listAudioFiles(musicDir);
            String[] items = new String[musicFiles.length + 1];
            items[0] = "None";
            int checkedItem = 0;
            String chosenPath = isOpenBGMMode(appContext) ? BGMPicker.getPreferences(appContext).getString(KEY_BGM_PATH, null) : null;
            for (int i = 0; i < musicFiles.length; i++) {
                items[i + 1] = musicFiles[i].getName();
                if (musicFiles[i].getAbsolutePath().equals(chosenPath)) {
                    checkedItem = i + 1;
                }
            }
            String title = "Background music";
            if (musicFiles.length == 0) {
                title = "No music in " + (musicDir == null ? "the music folder" : musicDir.getAbsolutePath());
            }
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = BGMPicker.getPreferences(appContext).edit();
                            if (which == 0) {
                                editor.putBoolean(KEY_BGM_MODE, false).remove(KEY_BGM_PATH);
                            } else {
                                editor.putBoolean(KEY_BGM_MODE, true).putString(KEY_BGM_PATH, musicFiles[which - 1].getAbsolutePath());
                            }
                            editor.apply();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private static File[] listAudioFiles(File dir) {
        if (dir == null) {
            return new File[0];
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (!file.isFile()) {
                    return false;
                }
                String name = file.getName().toLowerCase(Locale.ROOT);
                for (String extension : AUDIO_EXTENSIONS) {
                    if (name.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return files;
    }

    /**
     * Plays the chosen music in a loop. False when BGM mode is off, the file is gone or the
     * player fails.
     */
    public static boolean playBGM(Context context) {
        stopBGMPlaying(context);
        if (!isOpenBGMMode(context)) {
            return false;
        }
        String path = getPreferences(context).getString(KEY_BGM_PATH, null);
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "can't play " + path, e);
            mediaPlayer.release();
            return false;
        }
        synchronized (BGMPicker.class) {
            sMediaPlayer = mediaPlayer;
        }
        return true;
    }

    public static void stopBGMPlaying(Context context) {
        MediaPlayer mediaPlayer;
        synchronized (BGMPicker.class) {
            mediaPlayer = sMediaPlayer;
            sMediaPlayer = null;
        }
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "stop failed", e);
        }
        mediaPlayer.release();
    }

    /**
     * No muxer here: copies videoPath to outputPath off the main thread and reports
     * callback.onResult(success, msg) on the main thread. onCancel is never called.
     */
    public static void coverVideoBGM(Context context, final String videoPath, final String outputPath, final CoverBGMCallback callback) {
        Single.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                // "" on success (a Single can't carry null), else the reason
                return copyFile(videoPath, outputPath);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String error) {
                if (callback != null) {
                    boolean success = error.isEmpty();
                    callback.onResult(success, success ? "copied without music (no muxer)" : error);
                }
            }
        });
    }

    private static String copyFile(String inPath, String outPath) {
        File inFile = new File(inPath);
        if (!inFile.isFile()) {
            return "video not found: " + inPath;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inFile);
            out = new FileOutputStream(outPath);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return "";
        } catch (IOException e) {
            Log.w(TAG, "copy failed", e);
            return "copy failed: " + e.getMessage();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }
}
