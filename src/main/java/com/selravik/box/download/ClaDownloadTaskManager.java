package com.selravik.box.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selravik.box.data.DownloadingGroupEntity;

import java.util.ArrayList;

/**
 * Bound service that holds the download groups, runs them and is their callback.
 */
public class ClaDownloadTaskManager extends Service {

    public class LocalBinder extends Binder {
        public ClaDownloadTaskManager getService() {
            return ClaDownloadTaskManager.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs on the main thread before the stored groups are read.
     */
    public void prepareRestore() {
    }

    /**
     * Takes the groups stored in the database (called from a background thread).
     */
    public void restoreDownloadingGroups(ArrayList<DownloadingGroupEntity> groups) {
    }
}
