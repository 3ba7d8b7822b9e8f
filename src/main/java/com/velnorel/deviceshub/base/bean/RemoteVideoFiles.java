package com.velnorel.deviceshub.base.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson bean: the video files found on the device.
 */
public class RemoteVideoFiles {
    /**
     * Also covers JSON without this key, where Gson leaves the initial list in place.
     */
    private List<RemoteVideoFilesBean> remote_video_files = new ArrayList<>();

    public RemoteVideoFiles() {
    }

    /**
     * The list belongs to this object and is never null: callers add to it directly.
     */
    public List<RemoteVideoFilesBean> getRemote_video_files() {
        // Gson sets the field to null for "remote_video_files": null.
        if (remote_video_files == null) {
            // Replaced once and then kept, so later calls return the same list and additions
            // stick.
            remote_video_files = new ArrayList<>();
        }
        return remote_video_files;
    }

    public static class RemoteVideoFilesBean {
        private String video_name;

        public RemoteVideoFilesBean() {
        }

        public String getVideo_name() {
            return video_name;
        }

        public void setVideo_name(String video_name) {
            this.video_name = video_name;
        }
    }
}
