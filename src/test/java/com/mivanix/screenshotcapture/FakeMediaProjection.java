package com.mivanix.screenshotcapture;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;

/**
 * Test side: the system's MediaProjection token, which system_server puts into the capture consent
 * result. Counts the projections started and stopped on it.
 */
public class FakeMediaProjection extends IMediaProjection.Stub {
    public int started, stopped;

    /** The consent result data, as the system hands it to the home screen. */
    public Intent consent() {
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", asBinder());
        return data;
    }

    @Override public void start(IMediaProjectionCallback callback) { started++; }
    @Override public void stop() { stopped++; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
