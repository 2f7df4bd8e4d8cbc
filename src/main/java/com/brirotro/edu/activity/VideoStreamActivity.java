/*
 * Streams one video over the network into a SurfaceView and exposes playback to an Android
 * MediaController. Creating the surface starts a background task: the player is built and wired on
 * the UI thread, then its source is set and it is prepared synchronously off that thread, with the
 * outcome recorded as a result code that the UI acts on afterwards. Playback starts only after
 * both the prepared callback and a nonzero video-size callback have fired, in either order, and
 * two flags track this. onPause and onDestroy release the player and clear those flags, so the
 * next surface creation loads again from scratch.
 */
package com.brirotro.edu.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.utils.AppUtils;

public class VideoStreamActivity extends BaseAppCompatActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, MediaController.MediaPlayerControl {

    /**
     * Last nonzero size reported by onVideoSizeChanged, and zero after resetState;
     * startVideoPlayback applies it to the surface as a fixed buffer size.
     */
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private VideoLoadTask loadTask;
    /**
     * Together with prepared, this gates startVideoPlayback, which runs from whichever of the two
     * player callbacks arrives second.
     */
    private boolean videoSizeKnown = false;
    private boolean prepared = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so posted work runs later on
     * that thread, after the current callback returns.
     */
    private Handler handler5 = new Handler();
    /**
     * Latest buffering percent, 0 to 100, returned to the controller instead of querying the
     * player.
     */
    private int bufferPercent = 0;
    private MediaController mediaController;
    private String videoUrl;
    private TextView statusTextView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_stream);
        statusTextView = (TextView) findViewById(R.id.noRecordTextView);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(this);
        // Push-buffer type is what MediaPlayer display needs on older platform versions; newer
        // versions set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mediaController = new MediaController(this);
        // The same container also gets the tap listener in onPrepared, so taps on it toggle this
        // controller.
        mediaController.setAnchorView(findViewById(R.id.exam_mainContainer));

        // Dismissed by onPrepared or by the failure branches of onPostExecute.
        progressDialog.show();
    }

    public void onBufferingUpdate(final MediaPlayer arg0, final int percent) {
        Log.d("MediaPlayerDemo", "onBufferingUpdate percent:" + percent);
        bufferPercent = percent;
    }

    public void onCompletion(final MediaPlayer arg0) {
        Log.d("MediaPlayerDemo", "onCompletion called");
    }

    public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
        Log.v("MediaPlayerDemo", "onVideoSizeChanged called");
        // A zero dimension is ignored, so videoSizeKnown stays false and playback keeps waiting
        // for a valid size.
        if (width == 0 || height == 0) {
            Log.e("MediaPlayerDemo", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        videoSizeKnown = true;
        videoWidth = width;
        videoHeight = height;
        if (prepared && videoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void onPrepared(final MediaPlayer mediaplayer) {

        Log.d("MediaPlayerDemo", "onPrepared called");

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        statusTextView.setVisibility(View.GONE);
        prepared = true;

        // The activity itself is the MediaPlayerControl, so controller buttons reach the player
        // through start, pause, seekTo and the other overrides below.
        mediaController.setMediaPlayer(this);
        handler5.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                // A timeout of 0 keeps the controller visible until it is hidden explicitly.
                mediaController.show(0);
            }
        });

        findViewById(R.id.exam_mainContainer).setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(final View v) {
                // Ignores taps before preparation or after release, when there is no player to
                // control.
                if (!prepared || mediaController == null || mediaPlayer == null) {
                    return;
                }
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show(0);
                }
            }

        });

        // prepared was just set, so this effectively waits only for a valid video size.
        if (prepared && videoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void surfaceChanged(final SurfaceHolder surfaceholder, final int i, final int j, final int k) {
        Log.d("MediaPlayerDemo", "surfaceChanged called");
    }

    public void surfaceDestroyed(final SurfaceHolder surfaceholder) {
        Log.d("MediaPlayerDemo", "surfaceDestroyed called");
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d("MediaPlayerDemo", "surfaceCreated called");
        // A new load starts only when no task is running, so a surface recreated during a load
        // does not prepare a second player; once prepared, the existing player simply resumes.
        if (!prepared) {
            if (null == loadTask || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
                loadTask = new VideoLoadTask();
                loadTask.execute();
            }
        } else {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaController.hide();
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        // Releasing and then resetting leaves prepared false, so the next surfaceCreated loads a
        // fresh player instead of calling start on a released one.
        releasePlayer();
        resetState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        resetState();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Nulling the field makes the second call from onDestroy after onPause a no-op.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void resetState() {
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        videoSizeKnown = false;
    }

    /**
     * Sizes the surface to the video and starts video playback.
     */
    private void startVideoPlayback() {
        Log.v("MediaPlayerDemo", "startVideoPlayback");
        // The surface buffer is sized to the video before start; for example, a 640 by 360 video
        // gets a 640 by 360 buffer, which the view then scales.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        mediaPlayer.start();
    }

    /**
     * Result codes set in doInBackground and read in onPostExecute are 0 for success, 1 for an
     * empty source, 2 for no network, and -1 for any exception.
     */
    private class VideoLoadTask extends AsyncTask<Void, Void, Void> {
        int resultCode = 0;
        MediaPlayer player;

        @Override
        protected Void doInBackground(final Void... params) {
            // Clears flags left over from an earlier run; this runs on the background thread.
            resetState();
            try {
                videoUrl = getIntent().getStringExtra("videoUrl");
                if (TextUtils.isEmpty(videoUrl)) {
                    resultCode = 1;
                    return null;
                }
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    resultCode = 2;
                    return null;
                }
                player.setDataSource(videoUrl);
                // Blocks this background thread until the player is ready; any exception from the
                // source or preparation is caught below and becomes -1.
                player.prepare();
            } catch (final Exception exception) {
                exception.printStackTrace();
                resultCode = -1;
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            switch (resultCode) {
                case 0:
                    // On success the UI is left to the player callbacks, which dismiss the dialog
                    // and start playback.
                    break;
                case 1:
                    Toast.makeText(VideoStreamActivity.this,
                            "Please edit MediaPlayerDemo_Video Activity, and set the path variable to your media file URL.", Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 2:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    statusTextView.setText(getString(R.string.no_record_tv_no_connection));
                    statusTextView.setVisibility(View.VISIBLE);
                    // The surface is hidden so the status text takes its place.
                    surfaceView.setVisibility(View.GONE);
                    break;
                case -1:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    statusTextView.setText("Oops! No Internet Connection or Video not found on server!");
                    statusTextView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread so the listeners below are delivered on the main looper,
            // where they update views.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnBufferingUpdateListener(VideoStreamActivity.this);
            mediaPlayer.setOnCompletionListener(VideoStreamActivity.this);
            mediaPlayer.setOnPreparedListener(VideoStreamActivity.this);
            mediaPlayer.setOnVideoSizeChangedListener(VideoStreamActivity.this);
            // The stream type has to be set before prepare, which runs next in doInBackground.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player = mediaPlayer;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the window in full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Playback Controls.
     */

    @Override
    public void start() {
        // The controller receives this activity only in onPrepared, after the player exists.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(final int pos) {
        mediaPlayer.seekTo(pos);
    }

    // In MediaPlayerControl
    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        // Returning constant true makes the controller offer pause and both seek directions.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns a fixed 0 rather than the player's session id.
        return 0;
    }

    @Override
    public void onBackPressed() {
        // While the controller is showing, the press is swallowed here and the activity stays
        // open.
        if (mediaController != null && !mediaController.isShowing()) {
            super.onBackPressed();
        }
    }
}
