package com.elsano.atxremoteviewer.core;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.elsano.atxremoteviewer.R;
import com.elsano.atxremoteviewer.helpers.BTTask;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.syvilix.generalutils.Prefs;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Base of every screen. The first screen of the application makes the BTTask, whose constructor
 * makes the ConnectionManager and the DisplayFSM, and starts it; each screen in front becomes
 * the handle activity of both.
 */
public class ATFActivity extends RxAppCompatActivity {
    /**
     * The application that the running BTTask was made for.
     */
    private static Application taskApplication;

    protected ATFActivity mActivity;
    protected boolean btEnabled;
    protected ConnectionManager connectionManager;
    private ProgressDialog progress;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        Prefs.init(this);

        if (taskApplication != getApplication()) {
            taskApplication = getApplication();
            // Its own executor, as its loop never ends
            new BTTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        connectionManager = ConnectionManager.getInstance();
        connectionManager.updateHandleActivity(this);
    }

    @Override protected void onResume() {
        super.onResume();
        connectionManager.updateHandleActivity(this);
        BTTask.getInstance().updateHandleActivity(this);
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.please_wait));
            progress.setCancelable(false);
        }
        progress.show();
    }

    public void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
