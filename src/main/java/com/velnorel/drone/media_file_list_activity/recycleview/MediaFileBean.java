package com.velnorel.drone.media_file_list_activity.recycleview;

import android.net.Uri;

/** One photo or video of the album: its display name and MediaStore uri. */
public class MediaFileBean {
    private String fileName;
    private Uri fileUri;
    /**
     * false for a video; the grid shows the video mark over it.
     */
    private boolean photo;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }
}
