package com.evrelio.pearson.content;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance adds itself to the shared style manager on creation, so constructing one has a
 * global effect and keeps it reachable.
 */
public class NavigationStyle implements Serializable {

  /**
   * Null until setNavType is called.
   */
  private String navType = null;
  
  /**
   * Registration depends on AppDetails.styleManager existing already; if it is null, construction
   * throws.
   */
  public NavigationStyle() {
    // register with the style manager
    AppDetails.styleManager.navigationStyles.add(this);
  }
  
  /**
   * The JSON object and key are not read yet; this constructor only registers the instance.
   */
  public NavigationStyle(JSONObject obj, String key) throws JSONException {
    
   
    AppDetails.styleManager.navigationStyles.add(this);
  }
  
  /**
   * Storing the type and applying its defaults happen together; set the type before reading any
   * style values.
   */
  public void setNavType( String type ) {
    navType = type;
    setToStyle( navType );
  }
  
  public String getNavType() {
    return navType;
  }
  
  
  /**
   * Hook for per-type default values; none are applied yet.
   * @param type
   */
  private void setToStyle( String type ) {
  }
  
  
  
}
