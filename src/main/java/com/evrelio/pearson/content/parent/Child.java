/*
 * Parses one node of a JSON menu tree into a serializable entry that is either an application link
 * or an answer that leads to a follow-up question. The JSON constructor reads the shared display
 * fields and registers the entry with AppDetails.parentAppController. For an answer, it then
 * treats the first element of "children" as the question and recursively builds each of that
 * question's children. A question with a menuStyle creates a ParentAppStyle keyed by the
 * question's mappingId, and nested entries without a style of their own inherit it. The value
 * constructor registers an app entry built from arguments.
 */
package com.evrelio.pearson.content.parent;

import android.graphics.Color;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.helpers.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Child implements Serializable {
	private static final String TAG = "Child";
	private String pin;

	public String appId;
	public String appName;
	public String mappingId;
	public String parentMappingId;
	public Boolean isApp;
	public String questionText;
	public String questionSummary;
	public String answerText;
	public String additionalText;
	public int color;
	public String cellImage;
	/**
	 * Created only for answer nodes; it stays null for apps and for nodes that are neither apps
	 * nor answers.
	 */
	private ArrayList<Child> children;

	public String menuStyle;


	/**
	 * Builds an app entry directly, with appName reused as answerText, no style and color 0, then
	 * registers it.
	 */
	public Child(String thePin, String theAppId, String theAppName, String theMappingId, String theParentMappingId) {
		this.pin = thePin;
		this.appId = theAppId;
		this.appName = theAppName;
		this.mappingId = theMappingId;
		this.parentMappingId = theParentMappingId;
		this.isApp = true;
		this.menuStyle = "";
		this.answerText = theAppName;
		this.additionalText = "";
		this.color = 0;
		AppDetails.parentAppController.addChild(this);
	}

	public Child(String thePin, JSONObject value) throws JSONException {
		this.pin = thePin;
		// False unless the key is present and true, so nodes without the flag follow the answer or
		// plain path.
		this.isApp = value.has("isApplication") && value.getBoolean("isApplication");
		Boolean isAnswer = value.has("isAnswer") && value.getBoolean("isAnswer");
		this.mappingId = value.has("mappingId") ? value.getString("mappingId") : null;	
		this.parentMappingId = value.has("parentMappingId") ? value.getString("parentMappingId") : null;
		// A missing or JSON-null label or tagline becomes an empty string, unlike cellImage, which
		// stays null.
		this.answerText = (value.has("displayLabel") && !value.isNull("displayLabel")) ? value.getString("displayLabel") : "";
		this.additionalText = (value.has("additionalText1") && !value.isNull("additionalText1")) ? value.getString("additionalText1") : "";
		this.cellImage = (value.has("imageUrl") && !value.isNull("imageUrl")) ? value.getString("imageUrl") : null;
		// "-1" is passed when the image has no update date.
		String dateUpdated = value.has("imageDateUpdated") ? value.getString("imageDateUpdated") : "-1";
		this.cellImage = Utils.getImageUrl(this.cellImage, dateUpdated);

		// Color.parseColor throws on unknown formats, and the catch turns that into 0. For
		// example, "#FF0000" gives 0xFFFF0000 (opaque red). With no color key, the field keeps its
		// default of 0.
		if(value.has("color") && !value.isNull("color")) {
			try {
				this.color = Color.parseColor(value.get("color").toString());
			}catch(Exception e) {
				e.printStackTrace();
				this.color = 0;
			}
		}
		
		// Registration happens here, before appId, appName, children, questionText and menuStyle
		// are assigned below.
		AppDetails.parentAppController.addChild(this);
		// "id" is only the default; app nodes replace it with "appId" just below.
		this.appId = value.has("id") ? value.getString("id" ) : null;

		if(this.isApp) {
			this.appId = value.has("appId") ? value.getString("appId") : null;
			this.appName = value.has("appName") ? value.getString("appName") : null;
		} else if(isAnswer) {
			this.children = new ArrayList<Child>();

			if(value.has("children") && !value.isNull("children")) {
				JSONArray childrenJSON = value.getJSONArray("children");
				// org.json throws a JSONException if the array is empty.
				JSONObject questionJSON = childrenJSON.getJSONObject(0); //Always the first object

				this.questionText = (questionJSON.has("displayLabel") && !questionJSON.isNull("displayLabel")) ? questionJSON.getString("displayLabel") : null;
				String questionImageUrl = (questionJSON.has("imageUrl") && !questionJSON.isNull("imageUrl")) ? questionJSON.getString("imageUrl") : null;
				String imageDateUpdated = value.has("imageDateUpdated")? value.getString("imageDateUpdated") : "-1";
				
				questionImageUrl = Utils.getImageUrl(questionImageUrl, imageDateUpdated);

				String questionColor = (questionJSON.has("color") && !questionJSON.isNull("color")) ? questionJSON.getString("color") : null;
				// Replaces the node's own mappingId with the question's, so this entry and the
				// style created below share that id.
				this.mappingId = questionJSON.has("mappingId") ? questionJSON.getString("mappingId") : null;
				this.parentMappingId = value.has("parentMappingId") ? value.getString("parentMappingId") : null;

				// isNull is also true when the key is absent, so nested entries are built only
				// when the question has a real children value.
				if(!questionJSON.isNull("children")) {
					if(questionJSON.has("menuStyle") && !questionJSON.isNull("menuStyle")) {
						JSONObject parentJSONStyle = questionJSON.getJSONObject("menuStyle");
						ParentAppStyle parentStyle = new ParentAppStyle(pin, parentJSONStyle, this.mappingId, this.questionText, this.additionalText, questionImageUrl, questionColor);
						this.menuStyle = parentStyle.id;
					} else {
						this.menuStyle = "";
					}

					JSONArray subChildren = questionJSON.getJSONArray("children");
					if(subChildren != null) {
						for (int i = 0; i < subChildren.length(); i++) {
							JSONObject subChildJSON = subChildren.getJSONObject(i);
							// Recursive call; each nested entry registers itself and may build its
							// own subtree before being added here.
							Child subChild = new Child(pin, subChildJSON);
							// Children without a style of their own take the question's style,
							// assigned above.
							if(subChild.menuStyle == null || subChild.menuStyle.length() <= 0) {
								subChild.menuStyle = this.menuStyle;
							}

							this.children.add(subChild);
						}
					}
				}
			}
		}
	}
}
