/*
 * Immutable grade step made of an integer value, a map of localizable titles and an image URI. The
 * constructor keeps the map reference, so later changes the caller makes to that map show through
 * getLocalizableTitle.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.net.URI;
import java.util.Map;

public class AchievementGradeEntry 
{
	private int value;
	private Map<String, String> localizableTitle;
	private URI imageURL;
	
	public AchievementGradeEntry(int value,
			Map<String, String> localizableTitle, URI imageURL) {
		super();
		this.value = value;
		this.localizableTitle = localizableTitle;
		this.imageURL = imageURL;
	}

	public int getValue() 
	{
		return value;
	}

	public Map<String, String> getLocalizableTitle() 
	{
		return localizableTitle;
	}

	public URI getImageURL() 
	{
		return imageURL;
	}
	

}
