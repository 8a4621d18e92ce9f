// Stand-in for the bravobit Android FFmpeg library (its native binary is not served): runs the system's ffmpeg program (system property standin.ffmpeg.path, /usr/bin/ffmpeg by default).
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * execute runs the program with the given arguments on a background thread. Each output line
 * goes to onProgress; an exit code of 0 gives onSuccess, anything else onFailure, both with the
 * whole output, then onFinish. The callbacks run on the main thread.
 */
public class FFmpeg {
	private static FFmpeg instance;

	public static synchronized FFmpeg getInstance(Context context) {
		if (instance == null) {
			instance = new FFmpeg();
		}
		return instance;
	}

	private static String program() {
		return System.getProperty("standin.ffmpeg.path", "/usr/bin/ffmpeg");
	}

	public boolean isSupported() {
		File file = new File(program());
		return file.isFile() && file.canExecute();
	}

	public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) {
		final List<String> command = new ArrayList<String>();
		command.add(program());
		command.addAll(Arrays.asList(cmd));
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onStart();
					}
				});
				final StringBuilder output = new StringBuilder();
				boolean success;
				try {
					Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
					process.getOutputStream().close();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						output.append(line).append('\n');
						final String progress = line;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								handler.onProgress(progress);
							}
						});
					}
					reader.close();
					success = process.waitFor() == 0;
				} catch (IOException e) {
					output.append(e.toString());
					success = false;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					output.append(e.toString());
					success = false;
				}
				final boolean ok = success;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							handler.onSuccess(output.toString());
						} else {
							handler.onFailure(output.toString());
						}
						handler.onFinish();
					}
				});
			}
		}, "FFmpeg").start();
	}
}
