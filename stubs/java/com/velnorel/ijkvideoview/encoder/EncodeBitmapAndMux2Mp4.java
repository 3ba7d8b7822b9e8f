// Stand-in for com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4, the MP4 encoder of the
// maker's video player library (not available). Only its status callback interface is kept; the
// stand-in IjkVideoView calls it on the main thread.
package com.velnorel.ijkvideoview.encoder;

public class EncodeBitmapAndMux2Mp4 {

    private EncodeBitmapAndMux2Mp4() {
    }

    public interface EncodeStatusCallback {
        void onEncoderErro(String message);

        void onEncodingProcessNotFinishErro();

        void onFinish();
    }
}
