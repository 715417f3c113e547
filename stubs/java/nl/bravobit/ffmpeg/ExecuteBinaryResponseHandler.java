// Stand-in for nl.bravobit's ffmpeg-android response handler (the library with its bundled binary
// is not served): the callbacks of one FFmpeg.execute run, all on the main thread.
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
