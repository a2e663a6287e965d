/*
 * Reads the top-level question of a JSON menu tree, creates its ParentAppStyle when one is given,
 * and builds every direct child through the Child constructor. The children are not kept here;
 * each Child registers itself with AppDetails.parentAppController. Children without a style of
 * their own get this question's style id.
 */
package com.evrelio.pearson.content.parent;

import com.evrelio.pearson.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Contains the parent question, optionally a menu style.
 *  
 * @see Child
 *
 */
public class Parent {

	private static String TAG = "Parent";

	private String pin;

	/**
	 * Stays null when the JSON has no "mappingId", and the style id is then null too.
	 */
	public String mappingId;
	private String menuStyle;
	public String question;
	
	public Parent(String thePin, JSONObject value) throws JSONException {
		this.pin = thePin;

		// The tagline is used only as the summary of the style created below.
		String questionTagLine = (value.has("additionalText1") && !value.isNull("additionalText1")) ? value.getString("additionalText1") : null;
		String questionImageUrl = (value.has("imageUrl") && !value.isNull("imageUrl")) ? value.getString("imageUrl") : null;
		questionImageUrl = Utils.getImageUrl(questionImageUrl, (value.has("imageDateUpdated") ? value.getString("imageDateUpdated") : "-1"));
		String questionColor = (value.has("color") && !value.isNull("color")) ? value.getString("color") : null;
		if(value.has("mappingId")) {
			this.mappingId = value.getString("mappingId");	
		}

		if(value.has("displayLabel") && !value.isNull("displayLabel")) {
			this.question = value.getString("displayLabel");
		}

		// With no children, neither a style nor menuStyle is set, so menuStyle stays null.
		if(value.has("children") && !value.isNull("children")) {
			if(value.has("menuStyle") && !value.isNull("menuStyle")) {
				JSONObject parentJSONStyle = value.getJSONObject("menuStyle");
				ParentAppStyle parentStyle = new ParentAppStyle(pin, parentJSONStyle, this.mappingId, this.question, questionTagLine, questionImageUrl, questionColor);
				this.menuStyle = parentStyle.id;
			} else {
				// An empty id means children that also lack a style end up with an empty
				// menuStyle.
				this.menuStyle = "";
			}

			JSONArray childrenJSON = value.getJSONArray("children");
			for (int i = 0; i < childrenJSON.length(); i++) {
				JSONObject childJSON = childrenJSON.getJSONObject(i);
				Child child = new Child(pin, childJSON);
				// Children without a style of their own take this question's style, assigned above.
				if(child.menuStyle == null || child.menuStyle.length() <= 0) {
					child.menuStyle = this.menuStyle;
				}
			}
		}
	}
}
