/*
 * A region identified by an integer code, with a map of localizable titles kept by reference and
 * returned as given.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.util.Map;

public class AchievementRegion 
{
	private int code;
	private Map<String, String> localizableTitle;
	
	public AchievementRegion(int code,
			Map<String, String> localizableTitle) 
	{
		super();
		this.code = code;
		this.localizableTitle = localizableTitle;
	}

	public int getCode() 
	{
		return code;
	}

	public Map<String, String> getLocalizableTitle() 
	{
		return localizableTitle;
	}
	

	
}
