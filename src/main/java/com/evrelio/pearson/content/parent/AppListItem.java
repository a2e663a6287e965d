/*
 * Builds a serializable list entry for an application from a JSON object, with its name as
 * answerText and its id as appId. Each instance adds itself to AppDetails.allAppListItems while it
 * is being constructed.
 */
package com.evrelio.pearson.content.parent;

import com.evrelio.pearson.content.AppDetails;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListItem implements Serializable {
	    public String questionText;
	    public String answerText;
	    public String additionalText;
	    public String cellImage;
	    public String appId;
	    /**
	     * Fixed for every instance, so each item counts as an app and carries the mapping ids
	     * "000".
	     */
	    public final Boolean isApp = true;
	    public final String mappingId = "000";
	    public final String parentMapId = "000";

	    public AppListItem(JSONObject value) throws JSONException
	    {
	        // A missing key leaves the field null rather than throwing.
	        answerText = value.has("applicationName") ? value.getString("applicationName") : null;
	        appId = value.has("applicationId") ? value.getString("applicationId") : null;
	        cellImage = null;
	        AppDetails.allAppListItems.add(this);
	    }
	}
