/*
 * VK SDK command that calls users.get and parses the reply into VKUser objects, asking for the
 * photo_200 and photo_max_orig fields in the default locale's language. With a non-empty id list,
 * the ids are split into parts, one call is made per part, and the results are joined in order.
 * With a null or empty list, one call goes out without user_ids.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import android.text.TextUtils;

import com.draberel.antiradar.logic.common.tools.Partition;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VKUserRequest extends ApiCommand<List<VKUser>> {

    /**
     * Ids to fetch; null or empty means the user of the current token.
     */
    private final List<String> uids;

    public VKUserRequest(final List<String> uids) {
        this.uids = uids;
    }

    @Override
    public List<VKUser> onExecute(VKApiManager manager) throws InterruptedException, VKApiException, IOException {

        // One builder is shared by every call, and each pass sets the method, user_ids, shared
        // args and version again before build.
        VKMethodCall.Builder builder = new VKMethodCall.Builder();
        Map<String, String> argsMap = new HashMap<>();
        argsMap.put("fields", "photo_200,photo_max_orig");
        // The language code of the default locale, for example "en".
        argsMap.put("lang", Locale.getDefault().getLanguage());

        if (uids != null && !uids.isEmpty()) {
            List<VKUser> users = new ArrayList<>();
            // Partition is given 900 as its size argument, and each part is joined with commas
            // into the user_ids value of its own users.get call.
            for (List<String> partition : new Partition<>(uids, 900)) {
                final VKUserResponseParser responseParser = new VKUserResponseParser();
                String userIds = TextUtils.join(",", partition);
                List<VKUser> lstUsers = manager.execute(
                        builder
                                .method("users.get")
                                .args("user_ids", userIds)
                                .args(argsMap)
                                .version(manager.getConfig().getVersion())
                                .build(),
                        responseParser
                );
                users.addAll(lstUsers);
            }
            return users;
        } else {
            return manager.execute(
                    builder
                            .method("users.get")
                            .args(argsMap)
                            .version(manager.getConfig().getVersion())
                            .build(),
                    new VKUserResponseParser()
            );
        }
    }
}
