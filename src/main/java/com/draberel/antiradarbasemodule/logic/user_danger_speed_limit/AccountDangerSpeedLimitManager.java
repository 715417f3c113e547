/*
 * Keeps the account's personal speed limits for dangers in two maps: values confirmed by the
 * server and records not yet uploaded, each mirrored to its own file. loadAndSynchronizeAsync
 * restores both from disk, then fetches the server values. That fetch replaces the confirmed map
 * and starts uploading pending records one at a time, with savingDangerIdentifier marking the
 * upload in flight. Public mutators and the executor-run steps hold the instance lock.
 * correctDanger also edits the Danger itself, then sends the change as a direct edit or as a
 * personal correction, depending on the account.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerPeriod;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.logic.user.UserInfo;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccountDangerSpeedLimitManager {

    public static AccountDangerSpeedLimitManager defaultManager(Context context)
    {
        AccountDangerSpeedLimitClient client = new AccountDangerSpeedLimitDefaultClient();
        AccountDangerSpeedLimitCacheStorage cacheStorage = new AccountDangerSpeedLimitCacheStorage(
                context, "UserDangerSpeedLimit.cachestorage");
        AccountDangerSpeedLimitTemporaryStorage temporaryStorage =
                new AccountDangerSpeedLimitTemporaryStorage(context,
                        "UserDangerSpeedLimit.temporarystorage");
        return new AccountDangerSpeedLimitManager(cacheStorage, temporaryStorage, client);
    }

    /**
     * Corrections are keyed by the danger's object identifier, so dangers without a valid one are
     * refused, along with speed bumps and null.
     */
    public static boolean isCorrectionAllowedForDanger(Danger danger)
    {
        if (danger == null) {
            return false;
        }

        if (danger.getType() == DangerType.SpeedBump) {
            return false;
        }

        if (!danger.isValidObjectIdentifier()) {
            return false;
        }

        return true;
    }

    // ----

    private AccountDangerSpeedLimitCacheStorage cacheStorage;
    private AccountDangerSpeedLimitTemporaryStorage temporaryStorage;
    private AccountDangerSpeedLimitClient client;
    /**
     * Values set locally but not yet confirmed by the server, keyed by danger identifier; these
     * take precedence over cachedValueDictionary when reading.
     */
    private HashMap<String, AccountDangerSpeedLimitRecord> temporaryRecordDictionary;
    private HashMap<String, Integer> cachedValueDictionary;
    /**
     * Non-null while an upload chain is running, which stops setValue, saveDelayedRecords and
     * processValueDictionary from starting a second one.
     */
    private String savingDangerIdentifier;
    /**
     * The exact record sent, kept so finishSaveWithValue can tell whether the user changed the
     * value during the upload.
     */
    private AccountDangerSpeedLimitRecord savingRecord;

    public AccountDangerSpeedLimitManager(AccountDangerSpeedLimitCacheStorage aCacheStorage,
                                   AccountDangerSpeedLimitTemporaryStorage temporaryStorage,
                                   AccountDangerSpeedLimitClient client)

    {
        this.cacheStorage = aCacheStorage;
        this.temporaryStorage = temporaryStorage;
        this.client = client;
        this.cachedValueDictionary = new HashMap<>();
        this.temporaryRecordDictionary = new HashMap<>();
    }

    public AccountDangerSpeedLimitCacheStorage getCacheStorage()
    {
        return cacheStorage;
    }

    public AccountDangerSpeedLimitTemporaryStorage getTemporaryStorage()
    {
        return temporaryStorage;
    }

    public AccountDangerSpeedLimitClient getClient()
    {
        return client;
    }

    public synchronized void loadAndSynchronizeAsync()
    {
        LogWriter.log(getClass().getSimpleName() + " loadAndSynchronizeAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadAndSynchronize();
            }
        });
    }

    /**
     * Disk copies are wrapped in new HashMaps and a null load becomes an empty map, so the rest of
     * the class never deals with a missing map.
     */
    private synchronized void loadAndSynchronize()
    {
        Map<String, Integer> cachedValueDictionaryBuffer =
                cacheStorage.storedValueDictionary();
        if (cachedValueDictionaryBuffer != null) {
            cachedValueDictionary = new HashMap<>(cachedValueDictionaryBuffer);
        } else {
            cachedValueDictionary = new HashMap<>();
        }

        Map<String, AccountDangerSpeedLimitRecord> temporaryRecordDictionaryBuffer =
                temporaryStorage.storedRecordDictionary();
        if (temporaryRecordDictionaryBuffer != null) {
            temporaryRecordDictionary = new HashMap<>(temporaryRecordDictionaryBuffer);
        } else {
            temporaryRecordDictionary = new HashMap<>();
        }

        // The error is ignored; on failure the null dictionary makes processValueDictionary do
        // nothing, leaving the disk cache in place.
        client.getValuesWithHandler(new AccountDangerSpeedLimitClient.GetValuesHandler() {
            @Override
            public void onHandle(Map<String, Integer> valueDictionary, Object error) {
                processValueDictionaryAsync(valueDictionary);
            }
        });
    }

    public synchronized void setValue(int value, String dangerIdentifier)
    {
        if (dangerIdentifier == null) {
            return;
        }

        AccountDangerSpeedLimitRecord previousRecord = temporaryRecordDictionary.get(dangerIdentifier);
        Integer previousValue = cachedValueDictionary.get(dangerIdentifier);
        // Setting a danger back to its confirmed value just drops the pending record. For example,
        // with 60 confirmed and 50 pending, setting 60 removes the pending 50. This is skipped
        // while that danger is being uploaded, so finishSaveWithValue still sees the newer record.
        if ((previousRecord != null) &&
                (previousValue != null) &&
                (previousValue == value) &&
                ((savingDangerIdentifier == null) || (!savingDangerIdentifier.equals(dangerIdentifier)))) {

            temporaryRecordDictionary.remove(dangerIdentifier);
            temporaryStorage.storeRecordDictionary(temporaryRecordDictionary);

        } else {

            // Any other change replaces the pending record with a new dated one and saves it to
            // disk before any upload, so it survives a restart.
            Date currentDate = new Date();
            AccountDangerSpeedLimitRecord record = new AccountDangerSpeedLimitRecord(currentDate, value);
            temporaryRecordDictionary.put(dangerIdentifier, record);
            temporaryStorage.storeRecordDictionary(temporaryRecordDictionary);

            if ((savingDangerIdentifier == null) && AntiRadarSystem.getInstance().isOnline()) {
                checkTemporaryRecords();
            }
        }
    }

    /**
     * A pending local value wins over the server-confirmed one; null means neither map has the
     * identifier.
     */
    public synchronized Integer valueForDangerWithIdentifier(String dangerIdentifier)
    {
        AccountDangerSpeedLimitRecord record = temporaryRecordDictionary.get(dangerIdentifier);
        if (record != null) {
            return record.getValue();
        }

        return cachedValueDictionary.get(dangerIdentifier);
    }

    /**
     * Resumes uploading records left behind by an offline period or a failed save, but only when
     * online and no chain is running.
     */
    public synchronized void saveDelayedRecords()
    {
        if (!AntiRadarSystem.getInstance().isOnline()) {
            return;
        }

        if ((savingDangerIdentifier == null) && (temporaryRecordDictionary.size() != 0)) {
            checkTemporaryRecords();
        }
    }

    public void correctDanger(final Danger danger, final int value)
    {
        LogWriter.log("AccountDangerSpeedLimitManager correctDanger (danger.speedLimit=" + danger.getSpeedLimit() + ")");

        // -1 marks "no period": either the danger is not regular or indexOfPeriodForDate found
        // none. It becomes null so updateDanger edits the overall speed limit instead.
        int periodIndex = -1;
        if (danger.isRegular()) {
            periodIndex = danger.indexOfPeriodForDate(new Date());
        }

        Integer periodIndexToSave = (periodIndex != -1) ? periodIndex : null;
        // The Danger object is changed locally before any server call, so the new value shows at
        // once whatever happens afterwards.
        final List<Map<String, Object>> editedParameters = updateDanger(danger, value, periodIndexToSave);
        final Integer finalPeriodIndex = periodIndexToSave;

        LogWriter.log("AccountDangerSpeedLimitManager correctDanger (after update danger.speedLimit=" + danger.getSpeedLimit() + ")");

        if (danger.isMyDanger()) {
            // Just save danger
            danger.saveInBackground(null);
        } else {
            // The trust check fetches fresh user info from the server. A null result is handled
            // the same way as an untrusted user.
            Account.getInstance().updateInfoFromServer(new Account.UserInfoHandler() {
                @Override
                public void onCompletion(UserInfo userInfo) {
                    if (userInfo != null) {
                        if (userInfo.isTrustedUser()) {
                            // Trusted users change the shared danger directly and leave a log
                            // entry with the old and new values.
                            editSpeedLimit(danger);
                            logCorrectionWithDangerIdentifier(danger.getObjectIdentifier(), userInfo, editedParameters);
                        } else {
                            // Other users keep the value as a personal override and file a
                            // correction record.
                            setValue(value, danger.getObjectIdentifier());
                            addCorrectionRecordWithDangerIdentifier(danger.getObjectIdentifier(), value, finalPeriodIndex);
                        }
                    } else {
                        setValue(value, danger.getObjectIdentifier());
                        addCorrectionRecordWithDangerIdentifier(danger.getObjectIdentifier(), value, finalPeriodIndex);
                    }
                }
            });
        }
    }

    /**
     * For a period edit, every period is snapshotted before and after the change. An exception,
     * such as from an index outside the period list, is logged and leaves the returned list empty.
     */
    private List<Map<String, Object>> updateDanger(Danger danger, int value, Integer periodIndex)
    {
        // Updates the danger and returns the list of edited parameters
        List<Map<String, Object>> editedParameters = new ArrayList<>();
        try {

            Map<String, Object> field;
            if (periodIndex != null) {
                List<Map> periodsOld = new ArrayList<>();
                for (DangerPeriod period : danger.getPeriods()) {
                    periodsOld.add(period.toMap());
                }
                danger.getPeriods().get(periodIndex).setSpeedLimit(value);
                List<Map> periodsNew = new ArrayList<>();
                for (DangerPeriod period : danger.getPeriods()) {
                    periodsNew.add(period.toMap());
                }

                field = new HashMap<>();
                field.put("field", "periods");
                field.put("old", periodsOld);
                field.put("new", periodsNew);

            } else {

                field = new HashMap<>();
                field.put("field", "speed_limit");
                field.put("old", danger.getSpeedLimit());
                field.put("new", value);

                danger.setSpeedLimit(value);
            }

            editedParameters.add(field);

        } catch (Exception e) {

            LogWriter.logException(e);

        }

        return editedParameters;
    }

    /**
     * Sends the danger's speed limit and periods as they stand after updateDanger; no callback is
     * passed, so the result is not checked.
     */
    private void editSpeedLimit(Danger danger)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        String uuid = Account.getInstance().getUuid();
        params.put("uuid", uuid);
        params.put("dangerId", danger.getObjectIdentifier());
        params.put("speedLimit", danger.getSpeedLimit());

        if (danger.getPeriods() != null) {
            List<Map> periods = new ArrayList<>();
            for (DangerPeriod period : danger.getPeriods()) {
                periods.add(period.toMap());
            }
            params.put("periods", periods);
        }

        ParseCloud.callFunctionInBackground("edit_speed_limit", params, null);
    }

    /**
     * periodIndex is stored only for period edits; saveEventually lets Parse queue the write while
     * offline.
     */
    private void addCorrectionRecordWithDangerIdentifier(String dangerIdentifier, int value, Integer periodIndex)
    {
        ParseObject object = ParseObject.create("SpeedLimitCorrection");
        object.put("userID", Account.getInstance().getUuid());
        object.put("dangerID", dangerIdentifier);
        object.put("newSpeedLimit", value);
        if (periodIndex != null) {
            object.put("periodIndex", (int)periodIndex);
        }
        object.saveEventually();
    }

    private void logCorrectionWithDangerIdentifier(String dangerIdentifier, UserInfo userInfo,
                                                   List<Map<String, Object>> editedParameters)
    {
        // Records the trusted edit with a pointer to the danger, the user object and the before
        // and after list built by updateDanger.
        ParseObject object = ParseObject.create("Log");
        object.put("danger", ParseObject.createWithoutData("Danger", dangerIdentifier));
        object.put("user", userInfo.getParseObject());
        object.put("type", 100);
        object.put("editedParameters", editedParameters);
        object.saveEventually();
    }

    // private

    private void processValueDictionaryAsync(final Map<String, Integer> valueDictionary)
    {
        LogWriter.log(getClass().getSimpleName() + " processValueDictionaryAsync: submit");
        // Moves the work from the network callback onto the executor, where processValueDictionary
        // takes the instance lock.
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                processValueDictionary(valueDictionary);
            }
        });
    }

    private synchronized void processValueDictionary(Map<String, Integer> valueDictionary)
    {
        if (valueDictionary != null) {
            // The server map replaces the cache as a whole, so entries missing on the server are
            // dropped locally too.
            cachedValueDictionary = new HashMap<>(valueDictionary);
            cacheStorage.storeValueDictionary(cachedValueDictionary);

            if ((savingDangerIdentifier == null) &&
                    (temporaryRecordDictionary.size() != 0) &&
                    (AntiRadarSystem.getInstance().isOnline())) {
                checkTemporaryRecords();
            }
        }
    }

    /**
     * Called only from synchronized methods, so it runs under the lock. It sends the first entry
     * in HashMap iteration order, and each successful save comes back here for the next one.
     */
    private void checkTemporaryRecords()
    {
        Iterator<Map.Entry<String, AccountDangerSpeedLimitRecord> > iterator =
                temporaryRecordDictionary.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, AccountDangerSpeedLimitRecord> entry = iterator.next();
            savingDangerIdentifier = entry.getKey();
            savingRecord = entry.getValue();
        }

        client.saveRecord(savingRecord, savingDangerIdentifier, new AccountDangerSpeedLimitClient.SaveHandler() {
            @Override
            public void onHandle(Integer value, Object error) {
                finishSaveWithValueAsync(value);
            }
        });
    }

    private synchronized void finishSaveWithValueAsync(final Integer value)
    {
        LogWriter.log(getClass().getSimpleName() + " finishSaveWithValueAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                finishSaveWithValue(value);
            }
        });
    }

    /**
     * A null value covers both server errors and the client's session skip. Either way the chain
     * stops and the records stay pending for saveDelayedRecords.
     */
    private synchronized void finishSaveWithValue(Integer value)
    {
        if (value != null) {
            AccountDangerSpeedLimitRecord tempRecord = temporaryRecordDictionary.get(savingDangerIdentifier);
            // The pending record is cleared only if it still holds the value that was sent. For
            // example, if 60 was sent and the user then set 50, the 50 stays and is uploaded next,
            // while the cache takes the server's returned value.
            if ((tempRecord != null) && (savingRecord != null) &&
                    (tempRecord.getValue() == savingRecord.getValue())) {
                temporaryRecordDictionary.remove(savingDangerIdentifier);
                temporaryStorage.storeRecordDictionary(temporaryRecordDictionary);
            }

            cachedValueDictionary.put(savingDangerIdentifier, value);
            cacheStorage.storeValueDictionary(cachedValueDictionary);

            if (temporaryRecordDictionary.size() != 0) {
                checkTemporaryRecords();
            } else {
                savingDangerIdentifier = null;
                savingRecord = null;
            }
        } else {
            savingDangerIdentifier = null;
            savingRecord = null;
        }
    }
}
