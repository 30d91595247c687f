/*
 * Runs a UPnP discovery diagnostic from a help screen and writes what it finds to a log file on
 * the device. The activity starts a background task that binds the UPnP service and waits for it
 * to connect. The task then turns on debug logging into a file and re-registers transports for
 * about twenty seconds while it reports progress. It hands back either a message or the log path.
 * A static current-task field lets a recreated activity reattach to a task that is still running,
 * or collect a result that finished while no activity was attached.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.upnp.R;
import com.evdelin.upnp.client.FileLogHandler;
import com.evdelin.upnp.client.UpnpLogging;
import com.evdelin.upnp.content.UpnpServiceConfig;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Shows the playback or the server help text, starts the diagnostic on request, and keeps the last
 * result across recreation through the saved instance state.
 */
public class SelectDeviceHelpActivity extends ThemedActivity {

    /**
     * Shared between the background thread and every activity instance. The task sets it while it
     * runs, and sets it again when its result finds no attached activity. It is cleared once an
     * activity takes that result.
     */
    private static volatile DiagnosticsTask currentTask;
    private static String KEY_RESULT_TEXT = "lm";
    private static String KEY_LOG_PATH = "lfp";
    private static String KEY_PLAYBACK = "ip";
    private ProgressBar progressBar;
    private TextView summaryView;

    private String resultText;
    private String logPath;

    public static void start(Context context, boolean playback) {
        Intent intent = new Intent(context, SelectDeviceHelpActivity.class);
        intent.putExtra(KEY_PLAYBACK, playback);
        context.startActivity(intent);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the layout and toolbar through the themed base class, which receives the saved
        // state in place of a direct super.onCreate call.
        super.setUpLayout(savedInstanceState, R.layout.select_device_help_activity,
                R.id.toolbar, R.string.zmp_help, false);

        progressBar = findViewById(R.id.sdha_progress_bar);
        // The bar is determinate; its maximum comes from updateProgress, which the task calls with
        // the total step count.
        progressBar.setIndeterminate(false);

        summaryView = findViewById(R.id.sdha_discovery_summary);

        // Show either the playback or the server variant of the help text
        boolean forPlayback = getIntent().getBooleanExtra(KEY_PLAYBACK, false);
        findViewById(R.id.sdha_playback_title).setVisibility(forPlayback ? View.VISIBLE : View.GONE);
        findViewById(R.id.sdha_server_title).setVisibility(forPlayback ? View.GONE : View.VISIBLE);
        findViewById(R.id.sdha_cc_title).setVisibility(forPlayback ? View.VISIBLE : View.GONE);
        findViewById(R.id.sdha_cc_text).setVisibility(forPlayback ? View.VISIBLE : View.GONE);
        findViewById(R.id.sdha_diagnostics_playback).setVisibility(forPlayback ? View.VISIBLE : View.GONE);
        findViewById(R.id.sdha_diagnostics_server).setVisibility(forPlayback ? View.GONE : View.VISIBLE);

        // A saved result is shown again even when only the log path survived, so a finished run is
        // not lost on rotation.
        if (null != savedInstanceState) {
            String lastResultText = savedInstanceState.getString(KEY_RESULT_TEXT);
            String lastLogPath = savedInstanceState.getString(KEY_LOG_PATH);
            if ((null != lastResultText) || (null != lastLogPath)) {
                showResult(lastResultText, lastLogPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves both values even when null, so a fresh run after recreation restores nothing.
        outState.putString(KEY_LOG_PATH, logPath);
        outState.putString(KEY_RESULT_TEXT, resultText);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The waiting text is set before attaching because attachActivity may deliver a pending
        // result at once, and that result must overwrite the text.
        DiagnosticsTask task = currentTask;
        if (null != task) {
            setMusicVolumeStream();
            task.attachActivity(this);
        }
    }

    @Override
    protected void onStop() {
        DiagnosticsTask task = currentTask;
        if (null != task) {
            // Detaching on stop keeps the task away from stopped views; a result that arrives
            // meanwhile is parked in pendingResult.
            task.attachActivity(null);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // showResult and updateProgress check for null, so a task callback that arrives after
        // destruction does nothing.
        progressBar = null;
        summaryView = null;
        super.onDestroy();
    }

    /**
     * Every call creates a new task. currentTask is published only inside runDiagnostics, on the
     * background thread. The application context is passed so that binding does not depend on this
     * activity instance.
     */
    public void startLogging(View view) {
        DiagnosticsTask task = new DiagnosticsTask();
        task.attachActivity(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext());
        setMusicVolumeStream();
    }

    @SuppressLint("SetTextI18n")
    public void setMusicVolumeStream() {
        summaryView.setText("Discovering upnp devices. Please wait...\n\n\n\n\n");
    }

    @SuppressLint("SetTextI18n")
    void showResult(String text, String logFilePath) {
        // Stored before the view check so onSaveInstanceState keeps the result even when the views
        // are already gone.
        resultText = text;
        logPath = logFilePath;

        if (null == summaryView) {
            return;
        }

        // A message takes priority over the log path. With no message, the path is shown relative
        // to the storage root: "/storage/emulated/0/Download/x.txt" becomes "Download/x.txt".
        if (null != text) {
            summaryView.setText(text);
        } else if (null != logFilePath) {
            String displayPath = logFilePath;
            String rootPath = "/storage/emulated/0/";
            if ( (null != logFilePath) && logFilePath.startsWith(rootPath)) {
                displayPath = logFilePath.substring(rootPath.length());
            }
            summaryView.setText("Done. The log file is located at: " + displayPath +
                    " on your device's internal storage.\n\nOpen your email app, attach the log file and send it to support@audio-app.example" +

                     "\n\nIf you are unable to attach the file using the email app on this device, " +
                     "copy the file to a computer and send the email from there.");
        } else {
            summaryView.setText("Oops. Error.");
        }
    }

    void updateProgress(int curr, int max) {
        if (null != progressBar) {
            progressBar.setProgress(curr);
            progressBar.setMax(max);
        }
    }

    /**
     * The activity reference is guarded by synchronized attachActivity. pendingResult holds the {
     * text, logPath } pair when no activity is attached.
     */
    static class DiagnosticsTask extends AsyncTask<Object, Integer, String[]> {

        @SuppressLint("StaticFieldLeak")
        private SelectDeviceHelpActivity activity;
        /**
         * With 2-second steps and 12 steps, the progress total is 24. That is also the value the
         * last step of exerciseService publishes.
         */
        private int delaySeconds = 2;
        private int stepCount = 12;
        /**
         * Created on the background thread and counted down by onServiceConnected, which runs on
         * the main thread; hence volatile.
         */
        private volatile CountDownLatch bindLatch;
        private String[] pendingResult;
        private volatile AndroidUpnpService upnpService;
        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Published before the latch is released, so the waiting thread sees the service
                // once await returns.
                upnpService = (AndroidUpnpService) iBinder;
                CountDownLatch latch = bindLatch;
                if (null != latch) {
                    latch.countDown();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                upnpService = null;
            }
        };

        @Override
        protected String[] doInBackground(Object[] params) {
            return runDiagnostics(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            reportResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            reportProgress(values);
        }

        /**
         * After a pending result is delivered, finishWithResult sets activity back to null. An
         * activity that collects a result therefore stays detached from this task.
         */
        public synchronized void attachActivity(SelectDeviceHelpActivity activity) {
            this.activity = activity;
            String[] pending = pendingResult;
            if ((null != activity) && (null != pending)) {
                pendingResult = null;
                if (currentTask == this) {
                    currentTask = null;
                }
                finishWithResult(pending[0], pending[1]);
            }
        }

        private int totalProgress() {
            return delaySeconds * stepCount;
        }

        @Override
        protected void onPreExecute() {
            if (null != activity) {
                activity.updateProgress(0, totalProgress());
            }
        }

        protected String[] runDiagnostics(Object... params) {
            // Requires a Context as the first executor parameter.
            if ((params.length < 1) || !(params[0] instanceof Context)) {
                return new String[] { "oops1, null" };
            }

            Context context = (Context) params[0];
            // This check runs before currentTask is set, so an offline result reaches only the
            // activity that started the task.
            if (!NetworkUtils2.isNetworkAvailable(context)) {
                return new String[] { "Cannot run diagnostics. Not connected to local network.", null};
            }
            FileLogHandler logHandler = null;
            boolean bindStarted = false;
            try {
                // Published from the background thread while diagnostics run, so onStart()
                // can reattach a recreated activity to a task still in progress; the finally block
                // clears it.
                currentTask = this;
                bindLatch = new CountDownLatch(1);
                // The local copy keeps the latch used below from changing even if the field is
                // replaced.
                CountDownLatch latch = bindLatch;
                if (null == latch) {
                    return new String[] { "oops2, null" };
                }

                // start upnp service. In onServiceConnected(), latch will be decremented.
                bindStarted = context.bindService(
                        new Intent(context, UpnpUtils.getUpnpServiceClass()),
                        serviceConnection, BIND_AUTO_CREATE);
                // When binding fails, the latch is released at once so the wait below returns
                // immediately. The null service check then reports the error instead of waiting 30
                // seconds.
                if (!bindStarted) {
                    latch.countDown();
                }
                try {
                    if (!latch.await(30, TimeUnit.SECONDS)) {
                        return new String[] { "Timeout waiting for UPnP service to start", null};
                    }
                } catch (Exception e) {
                    return new String[] { "Error waiting for UPnP service to start: " + e.toString(), null};
                }
                AndroidUpnpService upnpService = this.upnpService;
                if (null == upnpService) {
                    return new String[] { "Error. UPnP service not started.", null};
                }
                // First progress step: 2 of 24.
                publishProgress(delaySeconds);

                // start upnp device logging to a file
                logHandler = startDeviceLog(context);

                // Clears known remote devices so they are discovered again while file logging is
                // on.
                upnpService.getRegistry().removeAllRemoteDevices();
                final String detailedLogPath = logHandler.getFilePath();
                // Publishes 4, 6, 8 and 10, then up to seven more steps that reach 24. The sleeps
                // add up to at most 22 seconds.
                exerciseService(upnpService, detailedLogPath, delaySeconds);
                ThreadUtils.sleepQuietly(500);
                return new String[] { null, detailedLogPath} ;
            } catch (Exception e) {
                // Any failure, including an IOException from creating the log file, becomes the
                // result message with no log path.
                return new String[] { e.toString(), null};
            } finally {
                // Cleared in every outcome; a result that finds no attached activity republishes
                // the task until an activity takes it.
                currentTask = null;

                try {
                    // Runs even when logHandler is null, so debug mode is always switched back
                    // off.
                    FileLogHandler handlerToClose = logHandler;
                    stopDeviceLog(handlerToClose);

                    // Unbinds whenever binding started, even if the service never connected or
                    // has since disconnected.
                    if (bindStarted) {
                        context.unbindService(serviceConnection);
                        upnpService = null;
                    }
                } catch (Exception e) {
                    Logger2.error("SODHA", e.toString());
                }
            }
        }

        private FileLogHandler startDeviceLog(Context context) throws IOException {
            // The file logger records at FINER level, which is detailed enough to capture
            // discovery traffic.
            FileLogHandler logHandler = UpnpLogging.createFileLogger(context, "upnp-device-log.txt", Level.FINER);
            // The report header is written only while an activity is attached.
            if ( null != activity) {
                BaseMusicApplication app = BaseMusicApplication.getInstance2();
                logHandler.writeRecord(Level.INFO.intValue(), "SODHA", app.buildReportHeader(activity).toString());
            }
            // Debug mode is turned on only after the header is written, so the header comes first
            // in the file.
            UpnpServiceConfig.setDebugMode(true);
            return logHandler;
        }

        private void stopDeviceLog(FileLogHandler logHandler) throws IOException {
            UpnpServiceConfig.setDebugMode(false);
            if (null != logHandler) {
                UpnpLogging.closeFileLogger(logHandler);
            }
        }

        /**
         * delayS carries the running progress value. Each advanceProgress call returns the step
         * size and the caller adds it, so the published values grow by 2 each time.
         */
        private void exerciseService(AndroidUpnpService upnpService, String detailedLogPath, int delayS) {

            UpnpUtils.registerAvTransport(upnpService);
            delayS += advanceProgress(delayS);

            UpnpUtils.resetRegistry(upnpService);
            delayS += advanceProgress(delayS);

            delayS += advanceProgress(delayS);
            UpnpUtils.registerAvTransport(upnpService);
            delayS += advanceProgress(delayS);
            UpnpUtils.resetRegistry(upnpService);

            File sourceFile = new File(detailedLogPath);
            for (int i = 0; i < 7; i++) {  // keep logging for up to 7 more steps while the log file is at most 5000000 bytes
                if (sourceFile.length() > 5000000) break;
                delayS += advanceProgress(delayS);
            }
        }

        /**
         * Sleeps one step, then publishes the value the caller will hold after adding the returned
         * step. For example, delayS 4 publishes 6.
         */
        private int advanceProgress(int delayS) {
            ThreadUtils.sleepQuietly(delaySeconds * 1000);
            publishProgress(delayS + delaySeconds);
            return delaySeconds;
        }

        protected void reportProgress(Integer... values) {
            if (null != activity) {
                // The maximum is passed on every update, matching the value onPreExecute set.
                activity.updateProgress(values[0], delaySeconds * stepCount);
            }
        }

        protected void reportResult(String[] result) {
            // Element 0 is the message and element 1 is the log path.
            finishWithResult(result[0], result[1]);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task passes two nulls, which finishWithResult turns into "Cancelled".
            finishWithResult(null, null);
        }

        /**
         * A null message means success, so the bar is filled to 24 of 24; an error leaves the bar
         * where it stopped. Without an activity, the result is parked and the task is republished
         * so onStart can hand it over. The activity reference is cleared in both cases.
         */
        private void finishWithResult(String text, String logPath) {
            if (null != activity) {
                if (null == text) {
                    activity.updateProgress(totalProgress(), totalProgress());
                }
                if ( (null != text) || (null != logPath)) {
                    activity.showResult(text, logPath);
                } else {
                    activity.showResult("Cancelled", null);
                }
            } else {
                pendingResult = new String[] { text, logPath };
                currentTask = this;
            }
            activity = null;
        }
    }
}
