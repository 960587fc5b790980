/*
 * Records microphone audio to a timestamped file in a tmp folder, plays it back, and returns the
 * file path to the calling activity. Clicks go through onClick to record, stop or play; each
 * returns whether it acted, and only then is state changed and switchState sets the buttons for
 * that state. While recording or playing, a Timer runs an AudioRecorderTimerTask every 250 ms,
 * whose results arrive in timerReceiver and are pushed to the level view and timer text on the UI
 * thread. The recorder, player and timer fields are set only while active and are cleared by stop,
 * onDestroy or a failed prepare.
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.asynctask.AudioRecorderTimerTask;
import dk.brivelia.general.view.SoundLevel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public class AudioRecorder_Activity extends BaseActivity implements View.OnClickListener, MediaRecorder.OnInfoListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioRecorderActivity";

    /**
     * Maps a MediaRecorder output format to the file extension used in the output path and
     * returned to the caller; an unmapped format yields null, which becomes the text "null" in the
     * path.
     */
    private static final Map<Integer, String> audioExtension;
    /**
     * The hour field is literal text, so only the minutes and seconds of the formatted time
     * change.
     */
    private static final String TIMER_FORMAT = "00:mm:ss";
    private static final int UI_UPDATE_INTERVAL = 250;

    static {
        Map<Integer, String> aM = new HashMap<>();
        aM.put(MediaRecorder.OutputFormat.THREE_GPP, "3gp");
        aM.put(MediaRecorder.OutputFormat.AAC_ADTS, "aac");
        aM.put(MediaRecorder.OutputFormat.MPEG_4, "m4a");
        aM.put(MediaRecorder.OutputFormat.AMR_NB, "amr");
        audioExtension = Collections.unmodifiableMap(aM);
    }

    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageButton playButton;

    private String mediaPath;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private AudioRecorderState state;

    private Timer timer;

    private SimpleDateFormat timerFormat;
    private Integer mediaFormat;
    private Integer audioEncoder;

    private SoundLevel audioLevel;
    private TextView audioTimer;
    /**
     * Becomes true the first time switchState enters RECORDING and decides whether done reports
     * RESULT_OK.
     */
    private boolean recorded = false;

    /**
     * Built with a null handler, so onReceiveResult runs on the timer thread that sends it; the
     * view updates are therefore posted with runOnUiThread.
     */
    private ResultReceiver timerReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            if (resultCode == RESULT_OK) {
                final long l = resultData.getLong("time");
                final int progress = resultData.getInt("progress");
                // A time of zero or less leaves the timer text unchanged, while the level view is
                // still refreshed.
                final String text = (l > 0) ? timerFormat.format(new Date(l)) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        audioLevel.refresh(progress, state);
                        if (text != null) {
                            audioTimer.setText(text);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder);

        String folder = Storage.getRootFolder(this).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/";
        File directory = new File(folder);
        if (!directory.exists()) {
            directory.mkdir();
        }

        mediaFormat = getIntent().getIntExtra("format", MediaRecorder.OutputFormat.MPEG_4);
        // The file name is the current epoch milliseconds plus the format's extension, so each
        // activity instance writes a new file.
        mediaPath = folder + new Date().getTime() + "." + audioExtension.get(mediaFormat);
        audioEncoder = MediaRecorder.AudioEncoder.AAC;

        timerFormat = new SimpleDateFormat(TIMER_FORMAT, Locale.getDefault());

        recordButton = findViewById(R.id.audio_record);
        stopButton = findViewById(R.id.audio_stop);
        playButton = findViewById(R.id.audio_play);
        audioTimer = findViewById(R.id.audio_recorder_timer);
        audioLevel = findViewById(R.id.audio_recorder_level);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // At start only the record button is usable, since there is nothing yet to stop or play.
        stopButton.setEnabled(false);
        playButton.setEnabled(false);

        audioTimer.setText(timerFormat.format(new Date(0)));
        audioLevel.reset();

        state = AudioRecorderState.IDLE;

    }

    @Override
    protected void onDestroy() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (mediaPlayer != null) {
            stopPlaying();
        }

        if (mediaRecorder != null) {
            stopRecording();
        }

        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.audio_recorder_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        String menu_clicked = item.getTitle() == null ? String.valueOf(item.getItemId()) : item.getTitle().toString();
        HelperFunc.logFirebaseAnalyticsEvent(this, "AudioRecorderActivity", menu_clicked);

        if (id == R.id.save) {
            done();
            return true;
        }

        if (id == R.id.cancel) {
            stop();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    private boolean play() {

        // Guarding on state prevents a second player and timer from being created while one is
        // playing.
        if (state == AudioRecorderState.PLAYING) {
            return false;
        }

        mediaPlayer = new MediaPlayer();

        audioLevel.setColor(getResources().getColor(R.color.audio_recorder_level_progress));
        audioLevel.reset();

        try {
            mediaPlayer.setDataSource(mediaPath);
            mediaPlayer.setOnCompletionListener(this);
            // prepare is synchronous and must succeed before start; on IOException the player is
            // released and false keeps the state unchanged.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The task is started with delay 0, so the first UI update happens immediately, then
            // every UI_UPDATE_INTERVAL milliseconds.
            AudioRecorderTimerTask task = new AudioRecorderTimerTask(mediaPlayer, timerReceiver);
            timer = new Timer();
            timer.scheduleAtFixedRate(task, 0, UI_UPDATE_INTERVAL);
        } catch (IOException e) {
            Log.e(TAG, "Failed to prepare audio to play");
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }

        return true;

    }

    private boolean record(boolean fallbackAllowed) {

        if (state == AudioRecorderState.RECORDING) {
            return false;
        }

        audioLevel.setColor(getResources().getColor(R.color.audio_recorder_noise_level));

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(mediaFormat);
        mediaRecorder.setOutputFile(mediaPath);
        mediaRecorder.setAudioEncoder(audioEncoder);
        // Limits are 10 MiB (10485760 bytes) and 30 minutes (1800000 ms); hitting either is
        // reported to onInfo, which stops recording.
        mediaRecorder.setMaxFileSize(1024 * 1024 * 10);
        mediaRecorder.setMaxDuration(1000 * 60 * 30);
        mediaRecorder.setOnInfoListener(this);
        // The timer starts before prepare(), so a failed prepare must cancel it before
        // retrying, or two timers would run.
        AudioRecorderTimerTask task = new AudioRecorderTimerTask(mediaRecorder, timerReceiver);
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, UI_UPDATE_INTERVAL);

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Failed to prepare recording. Please try again.");
            e.printStackTrace();
            timer.cancel();
            timer = null;
            mediaRecorder.release();
            mediaRecorder = null;
            // retry once with 3GP / AMR-NB
            if (fallbackAllowed) {
                // The recursive call passes false, so at most one retry happens, using the same
                // tmp folder as onCreate but a new timestamped name.
                mediaFormat = MediaRecorder.OutputFormat.THREE_GPP;
                audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
                mediaPath = Storage.getRootFolder(this).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + new Date().getTime() + "." + audioExtension.get(mediaFormat);
                return record(false);
            }
            return false;
        }

        mediaRecorder.start();
        return true;

    }

    private boolean stop() {

        // Returning false when idle keeps onClick from re-running switchState.
        if (state == AudioRecorderState.IDLE) {
            return false;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The recorder is checked first, so only one of recorder or player is torn down per call.
        if (mediaRecorder != null) {
            stopRecording();
        } else if (mediaPlayer != null) {
            stopPlaying();
        }

        return true;

    }

    private void stopPlaying() {
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void stopRecording() {
        // If stop throws, release and the null assignment are skipped and mediaRecorder keeps its
        // value.
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Media Recorder stop() was called before start()");
        }
    }

    private void done() {

        // Stopping first finalises the recorder so the file at mediaPath is complete before its
        // path is handed back.
        stop();

        Intent data = new Intent();
        data.putExtra("path", mediaPath);
        data.putExtra("extension", audioExtension.get(mediaFormat));
        // The path and extension are returned even when nothing was recorded; only the result code
        // tells the caller.
        setResult(recorded ? RESULT_OK : RESULT_CANCELED, data);
        finish();

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        boolean updateState = false;

        // The target state is applied only when the chosen action reports success, so a failed
        // record or play leaves the buttons as they were.
        AudioRecorderState newState = AudioRecorderState.IDLE;

        if (id == R.id.audio_record) {
            updateState = record(true);
            newState = AudioRecorderState.RECORDING;
        } else if (id == R.id.audio_stop) {
            updateState = stop();
            newState = AudioRecorderState.IDLE;
        } else if (id == R.id.audio_play) {
            updateState = play();
            newState = AudioRecorderState.PLAYING;
        }

        if (updateState) {
            state = newState;
            switchState();
        }

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

        // Both limits set in record end up here; either one cancels the timer and stops the
        // recorder through stop.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Log.i(TAG, "Reached max audio file size");
            stop();
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.i(TAG, "Reached max audio file length");
            stop();
        }

    }

    private void switchState() {

        // Every button is first deselected and disabled, and each case then turns on only the ones
        // valid in that state: RECORDING allows record and stop, IDLE allows record and play,
        // PLAYING allows stop and play.
        recordButton.setSelected(false);
        stopButton.setSelected(false);
        playButton.setSelected(false);

        recordButton.setEnabled(false);
        stopButton.setEnabled(false);
        playButton.setEnabled(false);

        switch (state) {
            case RECORDING:
                recordButton.setSelected(true);
                recordButton.setEnabled(true);
                stopButton.setEnabled(true);
                audioTimer.setVisibility(View.VISIBLE);
                // Set only on entering RECORDING, and never reset, so one recording makes done
                // report success.
                recorded = true;
                break;
            case IDLE:
                stopButton.setSelected(true);
                recordButton.setEnabled(true);
                playButton.setEnabled(true);
                break;
            case PLAYING:
                playButton.setSelected(true);
                stopButton.setEnabled(true);
                playButton.setEnabled(true);
                audioTimer.setVisibility(View.INVISIBLE);
                break;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Called when playback reaches its end; stop releases the player and timer while state is
        // still PLAYING, then IDLE is forced because no click went through onClick.
        stop();
        state = AudioRecorderState.IDLE;
        switchState();
        // Undoes the stop-button selection that switchState applies for IDLE, so no button shows
        // as selected after playback ends by itself.
        stopButton.setSelected(false);
        audioLevel.finish();

    }

    /**
     * Drives both the guards in play, record and stop and the button layout in switchState, and is
     * passed to the level view on each refresh.
     */
    public enum AudioRecorderState {
        IDLE, RECORDING, PLAYING
    }

}
