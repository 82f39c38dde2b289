package app.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.text.format.Time;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AudioRecorder {

	public MediaRecorder recorder;
	public File outputFile;
	public String filePath = null;
	public String fileName = null;
	
	public boolean recording = false;
	
	public int getAmplitude() {
		int amplitude = 0;// ( 0 - 13 )
		
		try {
			if (recording) {
				if (recorder != null) {
					// getMaxAmplitude ranges from 0 to 32767 and is scaled to 0..13, e.g. 16384 *
					// 13 / 32767 = 6.
					amplitude = recorder.getMaxAmplitude() * 13 / 32767;
				}
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
		
		return amplitude;

	}

	public long startTime;
	public final String createFileName(String type) {
		Time t = new Time();
		t.setToNow();

		// The first 15 characters of Time.toString are yyyyMMdd'T'HHmmss, so names differ per
		// second, and two starts within one second share a file.
		return type + t.toString().substring(0, 15) + ".amr";
	}

	public String getFilePath() {
		return filePath;
	}

	public void stopRecording() {
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
			}
			
			recorder = null;
		}
		catch(IllegalStateException ex) {
		}
	}
	
	// 返回：保存路径
	public String startRecording(Context context) {
		outputFile = null;

		try {
			// Release any earlier recorder before building a new one so the microphone is freed.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}

			recorder = new MediaRecorder();
			// MediaRecorder requires this order: source, then format, then encoder and its
			// parameters, all before setOutputFile and prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 麦克风
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 输出格式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 音频编码
			recorder.setAudioChannels(1);// 音频通道
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);

			fileName = createFileName("");
			// Hidden .cache/audio folder inside the app's external files directory.
			File path = new File(context.getExternalFilesDir(""), ".cache/audio");
			if (!path.exists()) {
				path.mkdirs();
			}

			filePath = path.getAbsolutePath() + "/" + fileName;
			outputFile = new File(filePath);

			recorder.setOutputFile(outputFile.getAbsolutePath());

			recorder.prepare();
			recording = true;

			// 让录制器开始录制
			recorder.start();

		} catch (IOException ex) {
			// Not recording: the recorder is freed and no path is returned.
			recorder.release();
			recorder = null;
			outputFile = null;
		}

		startTime = new Date().getTime();
		return outputFile != null ? outputFile.getAbsolutePath() : null;
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		if(recorder != null) {
			recorder.release();
		}
	}
	
	/**
	 * Stops, releases and deletes the partial file. RuntimeExceptions from stop are swallowed, so
	 * the release, the deletion and clearing recording happen whenever a recorder existed.
	 */
	public void discard() {
		if (recorder != null) {
			try {
				recorder.stop();
			}
			catch(RuntimeException e) {
			}
			recorder.release();
			recorder = null;
			
			if(outputFile != null) {
				if(outputFile.exists() &&!outputFile.isDirectory()) {  
					outputFile.delete();
				}  
			}

			recording = false;
		}
	}
	
	/**
	 * Returns 401 when stop fails (too short to hold audio) or the output file is empty or missing,
	 * 0 when there is no recorder, otherwise the elapsed whole seconds.
	 */
	public int stopAndGetDuration() {
		if (recorder != null) {
			recording = false;
			try {
				recorder.stop();
			} catch (RuntimeException ex) {
				// Nothing usable was recorded: the partial file goes, which gives 401 below.
				if (outputFile != null) outputFile.delete();
			}
			recorder.release();
			recorder = null;

			if (outputFile != null && outputFile.exists() && outputFile.isFile()) {
				if (outputFile.length() == 0) {
					outputFile.delete();
					return 401;
				} else {
					// The cast happens before the division, e.g. 3500 ms elapsed gives 3.
					return (int) (new Date().getTime() - startTime) / 1000;
				}
			}
			return 401;
		}
		
		return 0;
	}

	
}
