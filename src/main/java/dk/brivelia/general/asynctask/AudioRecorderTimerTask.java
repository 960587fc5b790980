/*
 * Periodically reports audio progress to a ResultReceiver. Each run samples either a
 * MediaRecorder's peak amplitude or a MediaPlayer's playback position, depending on which
 * constructor set the mode, and sends a bundle with "progress" and "time". The start time is taken
 * when the object is built, so elapsed recording time counts from construction rather than from
 * the first run.
 */
package dk.brivelia.general.asynctask;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.ResultReceiver;

import dk.brivelia.app.desktop.AudioRecorder_Activity;

import java.util.Date;
import java.util.TimerTask;

public class AudioRecorderTimerTask extends TimerTask
{
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	/**
	 * Largest signed 16-bit sample value, so dividing the recorder's peak amplitude by it and
	 * multiplying by 100 maps loudness onto 0 to 100.
	 */
	private static final short SOUND_AMPLITUDE_MAX_VALUE = 32767;
	private long startTime = new Date().getTime();
	private AudioRecorder_Activity.AudioRecorderState state;
	private ResultReceiver receiver;	
	private Bundle receiverBundle;
	
	public AudioRecorderTimerTask(ResultReceiver receiver) 
	{
		this.receiver = receiver;
		this.receiverBundle = new Bundle();
	}
	
	public AudioRecorderTimerTask(MediaRecorder mediaRecorder, ResultReceiver receiver)
	{
		this(receiver);
		this.mediaRecorder = mediaRecorder;
		state = AudioRecorder_Activity.AudioRecorderState.RECORDING;
	}
	
	public AudioRecorderTimerTask(MediaPlayer mediaPlayer, ResultReceiver receiver)
	{
		this(receiver);
		this.mediaPlayer = mediaPlayer;
		state = AudioRecorder_Activity.AudioRecorderState.PLAYING;
	}

	@Override
	public void run() 
	{
		long recordingTime = new Date().getTime();
		long time = 0;
		int progressPercent = 0;
		switch (state) {
		case RECORDING:
			double soundPressure = mediaRecorder.getMaxAmplitude();
			time = recordingTime - startTime;
			// The division is done in double before truncation. For example, an amplitude of 16384
			// gives 16384 / 32767 * 100 ≈ 50.0, which becomes 50.
			progressPercent = (int)(soundPressure / SOUND_AMPLITUDE_MAX_VALUE * 100);
			break;
		case PLAYING:
			double currentPosition = mediaPlayer.getCurrentPosition();
			double duration = mediaPlayer.getDuration();
			// Playback percent is position over duration, e.g. 3000 of 12000 ms gives 25. In this
			// mode time stays 0, because only the recording branch sets it.
			progressPercent = (int)(currentPosition / duration * 100);
			break;
		}
		// The same Bundle instance is written on every run, so each send carries the two keys
		// overwritten with the latest values.
		receiverBundle.putInt("progress", progressPercent);
		receiverBundle.putLong("time", time);
		receiver.send(Activity.RESULT_OK, receiverBundle);
	}
}
