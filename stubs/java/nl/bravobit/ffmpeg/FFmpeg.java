// Stand-in for nl.bravobit's ffmpeg-android (the library with its bundled Android binary is not
// served): runs the command with this machine's ffmpeg (Debian's /usr/bin/ffmpeg) on a background
// thread, hands each output line to onProgress, and ends with onSuccess or onFailure by exit code,
// then onFinish; callbacks are posted to the main thread as the library does.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final File BINARY = new File("/usr/bin/ffmpeg");
    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * This only asks whether the host binary is executable, unlike the library, whose check looks
     * at the device's CPU and its bundled binary.
     */
    public boolean isSupported() {
        return BINARY.canExecute();
    }

    /**
     * Unlike the library, whose execute returns a task that can be killed, this returns nothing,
     * so a started run cannot be stopped early.
     */
    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler responseHandler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    List<String> command = new ArrayList<>();
                    command.add(BINARY.getPath());
                    command.addAll(Arrays.asList(cmd));
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append('\n');
                            final String progress = line;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseHandler.onProgress(progress);
                                }
                            });
                        }
                    }
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                    success = false;
                }
                final boolean succeeded = success;
                final String message = output.toString();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            responseHandler.onSuccess(message);
                        } else {
                            responseHandler.onFailure(message);
                        }
                        responseHandler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }
}
