// Stand-in for com.velnorel.ijkvideoview.widget.media.IjkVideoView, the video view of the maker's
// video player library (ijkplayer + GL renderer + MP4 encoder, native, not available). It decodes
// and draws nothing: start() connects the VideoCommunicator, then "plays" a 1280x720 stream of
// blank frames; capture() writes a blank JPEG; startRecord()/stopRecord() write an empty file.
// Filter, particle, VR, magnification, render, media-codec and texture settings are only kept.
package com.velnorel.ijkvideoview.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.velnorel.deviceshub.base.NamedDaemonThreadFactory;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

public class IjkVideoView extends FrameLayout {

    private static final String TAG = "IjkVideoView";

    private static final int STAND_IN_VIDEO_WIDTH = 1280;
    private static final int STAND_IN_VIDEO_HEIGHT = 720;
    private static final long FRAME_INTERVAL_MS = 66; // about 15 fps

    // connect()/disconnect() run one after another, in call order, so a quick stop/start pair
    // can't disconnect a newer connection.
    private static final Scheduler LINK_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory("IjkVideoView-link")));
    // Opening and closing of record files, in call order.
    private static final Scheduler RECORD_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory("IjkVideoView-record")));

    private final IMediaPlayer mMediaPlayer = new IMediaPlayer() {
    };

    private VideoCommunicator mVideoCommunicator;
    private VideoCommunicator mConnectedCommunicator;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private volatile MultiFunctionRender.BeforeDrawCallback mBeforeDrawCallback;
    private volatile FrameBufferRequest mFrameBufferRequest;

    // Bumped by every start() and stopPlayback(); a connect result of an older session is dropped.
    private int mPlaySession;
    private boolean mStarted;
    private volatile boolean mPlaying;
    private volatile int mVideoWidth;
    private volatile int mVideoHeight;
    private Disposable mFrameTimer;

    private RecordSession mRecordSession;

    private int mRender;
    private boolean mUsingMediaCodec;
    private GPUImageFilter mGPUFilter;
    private Context mParticleContext;
    private String mParticlePlistFile;
    private int mParticleTextureResourceID;
    private boolean mVRMode;
    private volatile float mMagnification = 1f;
    private volatile float mMagnificationXCoefficient = 1f;
    private volatile float mMagnificationYCoefficient = 1f;
    private volatile int mTextureDegree;
    private volatile int mTextureFlip;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoCommunicator(VideoCommunicator videoCommunicator) {
        mVideoCommunicator = videoCommunicator;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setBeforeDrawCallBack(MultiFunctionRender.BeforeDrawCallback cb) {
        mBeforeDrawCallback = cb;
    }

    /**
     * While cb is set, it gets a blank RGBA frame of width x height on each frame of the frame
     * thread. (null, 0, 0) stops it.
     */
    public void setOnFrameByteBufferCallBack(MultiFunctionRender.OnFrameBufferCallback cb, int width, int height) {
        if (cb == null || width <= 0 || height <= 0) {
            mFrameBufferRequest = null;
        } else {
            mFrameBufferRequest = new FrameBufferRequest(cb, width, height);
        }
    }

    /**
     * Connects the VideoCommunicator off the main thread, then plays on the main thread: the video
     * size becomes 1280x720, frames start, and the OnPreparedListener is called once.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        final VideoCommunicator communicator = mVideoCommunicator;
        if (communicator == null) {
            Log.w(TAG, "start: no VideoCommunicator set");
            return;
        }
        mStarted = true;
        mConnectedCommunicator = communicator;
        final int session = ++mPlaySession;
        Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    return communicator.connect();
                } catch (RuntimeException e) {
                    Log.w(TAG, "video connect failed", e);
                    return -1;
                }
            }
        }).subscribeOn(LINK_SCHEDULER).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) {
                if (session != mPlaySession) {
                    return;
                }
                if (result < 0) {
                    Log.w(TAG, "video connect failed: " + result);
                    return;
                }
                onPlayerPrepared();
            }
        });
    }

    private void onPlayerPrepared() {
        mVideoWidth = STAND_IN_VIDEO_WIDTH;
        mVideoHeight = STAND_IN_VIDEO_HEIGHT;
        mPlaying = true;
        startFrameTimer();
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mMediaPlayer);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Stops the frames and disconnects the VideoCommunicator off the main thread.
     */
    public void stopPlayback() {
        mPlaySession++;
        mPlaying = false;
        stopFrameTimer();
        if (!mStarted) {
            return;
        }
        mStarted = false;
        final VideoCommunicator communicator = mConnectedCommunicator;
        mConnectedCommunicator = null;
        LINK_SCHEDULER.scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    communicator.disconnect();
                } catch (RuntimeException e) {
                    Log.w(TAG, "video disconnect failed", e);
                }
            }
        });
    }

    public int getmVideoWidth() {
        return mVideoWidth;
    }

    public int getmVideoHeight() {
        return mVideoHeight;
    }

    private void startFrameTimer() {
        stopFrameTimer();
        mFrameTimer = Observable.interval(0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS, Schedulers.newThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long tick) {
                drawFrame();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.w(TAG, "frame timer stopped", throwable);
            }
        });
    }

    private void stopFrameTimer() {
        if (mFrameTimer != null) {
            mFrameTimer.dispose();
            mFrameTimer = null;
        }
    }

    // Runs on the frame thread, where the real renderer's GL thread would call the callbacks.
    private void drawFrame() {
        if (!mPlaying) {
            return;
        }
        try {
            MultiFunctionRender.BeforeDrawCallback beforeDraw = mBeforeDrawCallback;
            if (beforeDraw != null) {
                beforeDraw.beforeDrawFrame();
            }
            FrameBufferRequest request = mFrameBufferRequest;
            if (request != null) {
                request.callback.onFrameBuffer(request.blankFrame());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "frame callback failed", e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopFrameTimer();
    }

    public interface OnCompressBitmapCallback {
        void onCompressFinish(boolean success);
    }

    /**
     * Writes a blank width x height JPEG to fileName off the main thread; cb is called on the main
     * thread.
     */
    public void capture(final String fileName, final int width, final int height, final int quality, Object unused, final OnCompressBitmapCallback cb) {
        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return writeBlankJpeg(fileName, width, height, quality);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (cb != null) {
                    cb.onCompressFinish(success);
                }
            }
        });
    }

    private static boolean writeBlankJpeg(String fileName, int width, int height, int quality) {
        OutputStream out = null;
        Bitmap bitmap = null;
        try {
            File file = new File(fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "capture failed: " + fileName, e);
            return false;
        } finally {
            closeQuietly(out);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Creates fileName (no encoder here: it stays empty); stopRecord() closes it and calls
     * cb.onFinish(). All callbacks come on the main thread: onEncoderErro when the file can't be
     * written, onEncodingProcessNotFinishErro when a recording is still going.
     */
    public void startRecord(int width, int height, int bitrate, int framerate, String fileName, final EncodeBitmapAndMux2Mp4.EncodeStatusCallback cb) {
        if (mRecordSession != null) {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        cb.onEncodingProcessNotFinishErro();
                    }
                }
            });
            return;
        }
        final RecordSession session = new RecordSession(fileName, cb);
        mRecordSession = session;
        RECORD_SCHEDULER.scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(session.fileName);
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    session.out = new FileOutputStream(file);
                } catch (IOException | RuntimeException e) {
                    final String message = "can't write " + session.fileName + ": " + e.getMessage();
                    Log.w(TAG, message);
                    AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecordSession == session) {
                                mRecordSession = null;
                            }
                            if (session.callback != null) {
                                session.callback.onEncoderErro(message);
                            }
                        }
                    });
                }
            }
        });
    }

    public void stopRecord() {
        final RecordSession session = mRecordSession;
        if (session == null) {
            return;
        }
        mRecordSession = null;
        RECORD_SCHEDULER.scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (session.out == null) {
                    // opening failed, onEncoderErro has been reported
                    return;
                }
                closeQuietly(session.out);
                session.out = null;
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        if (session.callback != null) {
                            session.callback.onFinish();
                        }
                    }
                });
            }
        });
    }

    public void setRender(int render) {
        mRender = render;
    }

    public void setUsingMediaCodec(boolean usingMediaCodec) {
        mUsingMediaCodec = usingMediaCodec;
    }

    public void setGPUFilter(GPUImageFilter filter) {
        mGPUFilter = filter;
    }

    public void setParticleSystem(Context context, String plistFile, int textureResourceID) {
        mParticleContext = context;
        mParticlePlistFile = plistFile;
        mParticleTextureResourceID = textureResourceID;
    }

    public void setNoneParticleSystem() {
        mParticleContext = null;
        mParticlePlistFile = null;
        mParticleTextureResourceID = 0;
    }

    public void setVRMode(boolean vrMode) {
        mVRMode = vrMode;
    }

    public void setMagnification(float magnification) {
        mMagnification = magnification;
    }

    public void setMagnificationXCoefficient(float coefficient) {
        mMagnificationXCoefficient = coefficient;
    }

    public void setMagnificationYCoefficient(float coefficient) {
        mMagnificationYCoefficient = coefficient;
    }

    public void setTextureDegree(int degree) {
        mTextureDegree = degree;
    }

    public void setTextureDegree(int degree, int flip) {
        mTextureDegree = degree;
        mTextureFlip = flip;
    }

    private static void closeQuietly(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }

    private static final class FrameBufferRequest {
        final MultiFunctionRender.OnFrameBufferCallback callback;
        final int width;
        final int height;
        private ByteBuffer buffer;

        FrameBufferRequest(MultiFunctionRender.OnFrameBufferCallback callback, int width, int height) {
            this.callback = callback;
            this.width = width;
            this.height = height;
        }

        // Opaque black RGBA, made on the frame thread on first use and rewound for each frame.
        ByteBuffer blankFrame() {
            if (buffer == null) {
                buffer = ByteBuffer.allocate(width * height * 4).order(ByteOrder.nativeOrder());
                for (int i = 3; i < buffer.capacity(); i += 4) {
                    buffer.put(i, (byte) 0xFF);
                }
            }
            buffer.clear();
            return buffer;
        }
    }

    private static final class RecordSession {
        final String fileName;
        final EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback;
        // touched on RECORD_SCHEDULER only
        OutputStream out;

        RecordSession(String fileName, EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
            this.fileName = fileName;
            this.callback = callback;
        }
    }
}
