// Stand-in for the bravobit Android FFmpeg library (its native binary is not served): the callbacks of one run, all on the main thread.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
	public void onStart() {
	}

	public void onProgress(String message) {
	}

	public void onFailure(String message) {
	}

	public void onSuccess(String message) {
	}

	public void onFinish() {
	}
}
