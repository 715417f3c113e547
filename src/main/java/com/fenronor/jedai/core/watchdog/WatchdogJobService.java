/*
 * Runs a scheduled job that, each time it fires, logs a message and queues two tasks on the shared
 * API wrapper's handler, leaving the actual work to that handler's thread.
 */
package com.fenronor.jedai.core.watchdog;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe$26;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe$30;
import com.fenronor.jedai.core.logger.JedAILogger;

/**
 * JobService exists only from Lollipop (API 21), hence the API requirement.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class WatchdogJobService extends JobService {
    private static int counterA = 1;
    private static long xorKey;
    private static final JedAILogger LOGGER;
    private static int counterB;

    static {
        initKey();
        LOGGER = JedAILogger.getLogger(WatchdogJobService.class);
        int i = counterA + 87;
        counterB = i % 128;
        if (i % 2 != 0) {
            ((WatchdogJobService) null).superHashCode();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LOGGER.finer(decrypt("").intern());
        JedAIApiWrapperThreadSafe instance = JedAIApiWrapperThreadSafe.getInstance();
        instance.handler.post(new JedAIApiWrapperThreadSafe$26(instance));
        JedAIApiWrapperThreadSafe instance2 = JedAIApiWrapperThreadSafe.getInstance();

        instance2.handler.post(new JedAIApiWrapperThreadSafe$30(instance2));
        int i = counterB + 95;
        counterA = i % 128;
        if (i % 2 == 0) {
            ((WatchdogJobService) null).superHashCode();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        int i = counterA + 93;
        counterB = i % 128;
        int j = counterA + 117;
        counterB = j % 128;
        return false;
    }

    // The first char is the per-string key; each following char is xored with its index times that key and with xorKey.
    private static String decrypt(String s) {
        int i = counterB + 75;
        counterA = i % 128;
        char[] chars = s.toCharArray();
        char key = chars[0];
        char[] result = new char[chars.length - 1];
        for (int j = 1; j < chars.length; j++) {
            int k = counterA + 125;
            counterB = k % 128;
            // xorKey is a long, but the cast to char keeps only the low 16 bits of the combined
            // value.
            result[j - 1] = (char) (chars[j] ^ j * key ^ xorKey);
        }
        String decrypted = new String(result);
        int k = counterA + 83;
        counterB = k % 128;
        return decrypted;
    }

    /**
     * Runs first in the static initializer, so the key is set before decrypt is first called.
     */
    static void initKey() {
        xorKey = -6168356481498336953L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
