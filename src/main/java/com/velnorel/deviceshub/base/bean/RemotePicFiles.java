package com.velnorel.deviceshub.base.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson bean: the photo files found on the device.
 */
public class RemotePicFiles {
    /**
     * Also covers JSON without this key, where Gson leaves the initial list in place.
     */
    private List<RemotePicFilesBean> remote_pic_files = new ArrayList<>();

    public RemotePicFiles() {
    }

    /**
     * The list belongs to this object and is never null: callers add to it directly.
     */
    public List<RemotePicFilesBean> getRemote_pic_files() {
        // Gson sets the field to null for "remote_pic_files": null.
        if (remote_pic_files == null) {
            // Replaced once and then kept, so later calls return the same list and additions
            // stick.
            remote_pic_files = new ArrayList<>();
        }
        return remote_pic_files;
    }

    public static class RemotePicFilesBean {
        private String pic_name;
        private String webPath;

        public RemotePicFilesBean() {
        }

        public void setPic_name(String pic_name) {
            this.pic_name = pic_name;
        }

        public void setWebPath(String webPath) {
            this.webPath = webPath;
        }
    }
}
