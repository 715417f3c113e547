/*
 * Runs Parse cloud functions for the current account: one fetches the user's achievement progress,
 * and the others fetch a leaderboard for the whole world or for the user's region. Each request
 * sends the account uuid, and the leaderboard request may also send a region code. The background
 * callback passes either the cast result or the ParseException to the caller's handler.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

public class AchievementCloudUserDataFetcher 
{
	/**
	 * Receives the progress object on success, or null together with the error.
	 */
	interface CloudAchievementProgressHandler
	{
		void onHandle(ParseObject progress, Object error);
	}
	
	/**
	 * Receives the leaderboard map on success, or null together with the error.
	 */
	interface CloudAchievementRatingHandler
	{
		void onHandle(Map<String, Object> rating, Object error);
	}

	public void fetchProgressWithHandler(final CloudAchievementProgressHandler handler)
	{
		final String uuid = Account.getInstance().getUuid();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// A non-null result counts as success, and the error is dropped. A null result forwards
		// the ParseException as the error.
		ParseCloud.callFunctionInBackground("request_achievement_progress", params, new FunctionCallback<Object>() 
		{
			public void done(Object result, ParseException e) 
			{
				if (handler != null)
				{
					if (result != null)
					{
						handler.onHandle((ParseObject)result, null);						
					}
					else
					{
						handler.onHandle(null, e);
					}
				}
			}
		});
	}
	
	public void fetchWorldRatingWithHandler(final CloudAchievementRatingHandler handler)
	{
		// Region code 0 means no "region" parameter is sent, so the server gets only the uuid.
		fetchRatingWithRegionCode(0, handler);
	}
	
	public void fetchRegionRatingWithHandler(final CloudAchievementRatingHandler handler)
	{
		Number regionCode = Account.getInstance().getRegionCode();
		if (regionCode != null)
		{
			fetchRatingWithRegionCode(regionCode.intValue(), handler);										
		}
		else
		{
			if (handler != null)
			{
				// When the account has no region code, no cloud call is made and the handler gets
				// null for both result and error.
				handler.onHandle(null, null);
			}
		}
	}
	
	private void fetchRatingWithRegionCode(int regionCode, final CloudAchievementRatingHandler handler)
	{
		final String uuid = Account.getInstance().getUuid();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// A region code of 0 is treated as the world leaderboard, so a real region must never use
		// code 0.
		if (regionCode != 0)
		{			
			params.put("region", regionCode);
		}
		ParseCloud.callFunctionInBackground("leaderboard_request", params, new FunctionCallback<Object>() 
		{
			public void done(Object result, ParseException e) 
			{
				if (handler != null)
				{
					if (result != null)
					{
						handler.onHandle((Map<String, Object>)result, null);						
					}
					else
					{
						handler.onHandle(null, e);
					}
				}
			}
		});
	}
}
