/*
 * Records a voice note from the microphone, or plays back an existing one, in a small dialog; the
 * constructor used picks the mode. In recording mode, the action button starts or stops a
 * MediaRecorder writing an .m4a file to the cache directory. Done checks that the file is
 * non-empty, marks it attached, dismisses the dialog and passes the path to the listener. In
 * playback mode, the action button starts or stops a MediaPlayer. In both modes one timer Runnable
 * shows the elapsed time each second. Every dismissal stops recording, playback and the timer, and
 * deletes a recording that was not attached.
 */
package com.brirotro.edu.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A small dialog that records a voice note from the microphone (and hands the file to an
 * OnRecordingFinishedListener when the user attaches it), or plays back a voice note that is
 * already attached.
 */
public class VoiceRecorderDialog extends Dialog {

    /**
     * Receives the path of the recorded file when the user attaches the recording.
     */
    public interface OnRecordingFinishedListener {
        /**
         * filepath is the absolute path of the .m4a file in the cache directory.
         */
        void onRecordingFinished(String filepath);
    }

    private final OnRecordingFinishedListener listener;
    /**
     * Recording mode writes to this file; playback mode plays it.
     */
    private String filePath;
    private final String title;
    private final boolean playbackMode;

    private TextView timerText;
    private Button actionButton;
    private Button doneButton;

    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * recorded becomes true only after recorder.stop() succeeds. attached is set only by Done, and
     * the dismiss listener reads it to decide whether the file is kept.
     */
    private boolean recorded = false;
    private boolean attached = false;
    /**
     * Taken from elapsedRealtime, so changing the wall clock does not disturb the timer.
     */
    private long startTime;
    private final Handler handler = new Handler();
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Shows minutes and seconds since startTime; 125 s gives "02:05". The task reposts
            // itself each second until removeCallbacks stops it.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timerText.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Recording mode.
     */
    public VoiceRecorderDialog(Context context, OnRecordingFinishedListener listener) {
        super(context);
        this.listener = listener;
        this.title = context.getString(R.string.voice_note_record_title);
        this.playbackMode = false;
    }

    /**
     * Playback mode for the voice note at path, shown under name.
     */
    public VoiceRecorderDialog(Context context, String path, String name) {
        super(context);
        this.listener = null;
        // In recording mode filePath starts null and is set only by startRecording.
        this.filePath = path;
        this.title = name;
        this.playbackMode = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_voice_recorder);
        // Touching outside does not dismiss, so a running recording is not cut off by a stray tap.
        setCanceledOnTouchOutside(false);

        ((TextView) findViewById(R.id.tvVoiceTitle)).setText(title);
        timerText = (TextView) findViewById(R.id.tvVoiceTimer);
        actionButton = (Button) findViewById(R.id.btnVoiceAction);
        doneButton = (Button) findViewById(R.id.btnVoiceDone);
        Button cancelButton = (Button) findViewById(R.id.btnVoiceCancel);

        if (playbackMode) {
            actionButton.setText(R.string.voice_note_play);
            doneButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.voice_note_close);
        } else {
            actionButton.setText(R.string.voice_note_record);
            // Done stays disabled until a recording has stopped cleanly.
            doneButton.setEnabled(false);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null recorder or player means idle, so the same button toggles between start
                // and stop.
                if (playbackMode) {
                    if (player == null) startPlaying();
                    else stopPlaying();
                } else {
                    if (recorder == null) startRecording();
                    else stopRecording();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first finalises the file, so its length can be checked below.
                if (recorder != null) {
                    stopRecording();
                }
                File file = filePath == null ? null : new File(filePath);
                if (!recorded || file == null || !file.exists() || file.length() == 0) {
                    Toast.makeText(getContext(), R.string.voice_note_nothing_recorded, Toast.LENGTH_SHORT).show();
                    return;
                }
                // attached must be set before dismiss(), because the dismiss listener deletes any
                // file that is not attached.
                attached = true;
                dismiss();
                if (listener != null) {
                    listener.onRecordingFinished(filePath);
                }
            }
        });

        // Runs on every way the dialog closes: cancel, Done, or the back key.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(timerTask);
                if (playbackMode) {
                    stopPlaying();
                } else {
                    releaseRecorder();
                    // A recording that was not attached is not kept.
                    if (!attached && filePath != null) {
                        new File(filePath).delete();
                    }
                }
            }
        });
    }

    private void startRecording() {
        // Without the permission it asks for it and returns. The user taps record again once it is
        // granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // A permission request needs an Activity; without one only the toast appears.
            if (getOwnerActivity() != null || getContext() instanceof Activity) {
                Activity activity = getOwnerActivity() != null ? getOwnerActivity() : (Activity) getContext();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
            Toast.makeText(getContext(), R.string.voice_note_permission_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new recording replaces the previous one.
        if (filePath != null) {
            new File(filePath).delete();
        }
        // Uses the external cache directory when there is one, and otherwise the internal cache.
        File directory = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        filePath = new File(directory, "VoiceNote_" + timeStamp + ".m4a").getAbsolutePath();
        // Reset so that Done cannot attach a new take that failed to start.
        recorded = false;
        doneButton.setEnabled(false);
        try {
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, file, prepare, start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing sets recorder back to null, so the next tap tries a fresh start instead of
            // a stop.
            releaseRecorder();
            Toast.makeText(getContext(), R.string.voice_note_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        actionButton.setText(R.string.voice_note_stop);
        startTime = SystemClock.elapsedRealtime();
        handler.post(timerTask);
    }

    private void stopRecording() {
        // The timer stops here, leaving the final length on screen.
        handler.removeCallbacks(timerTask);
        try {
            recorder.stop();
            recorded = true;
        } catch (Exception e) {
            // stop() throws when nothing was captured
            e.printStackTrace();
            recorded = false;
        }
        // Released in either case; the next tap starts a new take, which deletes this file.
        releaseRecorder();
        actionButton.setText(R.string.voice_note_record_again);
        // Done is enabled only if stop() succeeded.
        doneButton.setEnabled(recorded);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void startPlaying() {
        try {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the file ends, the player is released and the button returns to Play.
                    stopPlaying();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a player that was set up only partly, leaving player null for a retry.
            stopPlaying();
            Toast.makeText(getContext(), R.string.voice_note_play_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        actionButton.setText(R.string.voice_note_stop);
        startTime = SystemClock.elapsedRealtime();
        handler.post(timerTask);
    }

    private void stopPlaying() {
        handler.removeCallbacks(timerTask);
        // Also reached from the completion listener and from dismiss, when there may be no player.
        if (player != null) {
            player.release();
            player = null;
        }
        // actionButton is assigned only in onCreate, so it can still be null here.
        if (actionButton != null) {
            actionButton.setText(R.string.voice_note_play);
        }
    }
}
