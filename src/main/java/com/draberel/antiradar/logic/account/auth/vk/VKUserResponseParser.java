/*
 * Turns the raw users.get reply into a list of VKUser in array order by reading the "response"
 * array and parsing each element with VKUser.parse.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKUserResponseParser implements VKApiResponseParser<List<VKUser>> {

    @Override
    public List<VKUser> parse(String response) throws VKApiException {
        try {
            JSONObject root = new JSONObject(response);
            JSONArray usersArray = root.getJSONArray("response");
            List<VKUser> vkUsers = new ArrayList<>();
            for (int i = 0; i < usersArray.length(); i++) {
                // A null from VKUser.parse is added as is, so the list length matches the array.
                vkUsers.add(VKUser.parse(usersArray.getJSONObject(i)));
            }
            return vkUsers;
        } catch (JSONException e) {
            // A reply without a "response" array, or with a non-object element, is rethrown as the
            // SDK's illegal-response exception.
            throw new VKApiIllegalResponseException(e);
        }
    }

}
