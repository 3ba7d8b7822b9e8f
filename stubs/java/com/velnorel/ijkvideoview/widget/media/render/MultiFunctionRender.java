// Stand-in for com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender, the GL renderer of
// the maker's video player library (not available). Only its callback interfaces are kept; the
// stand-in IjkVideoView calls them from its frame thread.
package com.velnorel.ijkvideoview.widget.media.render;

import java.nio.ByteBuffer;

public class MultiFunctionRender {

    private MultiFunctionRender() {
    }

    public interface BeforeDrawCallback {
        int beforeDrawFrame();
    }

    public interface OnFrameBufferCallback {
        // buffer holds RGBA pixels of the size asked for in IjkVideoView.setOnFrameByteBufferCallBack
        int onFrameBuffer(ByteBuffer buffer);
    }
}
