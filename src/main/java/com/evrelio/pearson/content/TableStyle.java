package com.evrelio.pearson.content;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table style settings; every instance registers itself with the shared style manager when
 * constructed.
 */
public class TableStyle implements Serializable {

  /**
   * Padding between adjacent items; like the other numeric fields it starts at zero.
   */
  private float interItemPadding;
  /**
   * Padding between the edge and the edge of the content.
   */
  private float edgePadding;
  /**
   * The background color if one is was specified
   */
  private int backgroundColor;
  /**
   * The color of the header items.
   */
  private int headerColor;
  /**
   * The typeface of header items.
   */
  private String headerTextFont;
  /**
   * The icon that is used for menu buttons.
   */
  private String menuButtonIcon;
  /**
   * The row height.
   */
  private float rowHeight;
  
  /**
   * Null until setTableType is called.
   */
  private String tableType = null;
  
  /**
   * Requires AppDetails.styleManager to exist already, or construction throws.
   */
  public TableStyle() {
    // register with the style manager
    AppDetails.styleManager.tableStyles.add(this);
  }
  
  /**
   * The JSON arguments are not used; only registration happens.
   */
  public TableStyle(JSONObject obj, String key) throws JSONException {
    
   
    AppDetails.styleManager.tableStyles.add(this);
  }
  
  /**
   * setToStyle switches on this value, so passing null throws NullPointerException, and the field
   * is already assigned by then.
   */
  public void setTableType( String type ) {
    tableType = type;
    setToStyle( tableType );
  }
  
  public String getTableType() {
    return tableType;
  }
  
  
  /**
   * Hook for per-type default values; none are applied yet.
   * @param type
   */
  private void setToStyle( String type ) {
    // A switch on a String calls type.hashCode(), so a null type throws here. Names other than the
    // three listed fall through and do nothing.
    switch( type ) {
    case "mosaic":
      break;
      
    case "manuscript":
      break;
      
    case "tile":
      break;

    }
  }

  /**
   * Accessors store and return values unchanged, with no checks on range or sign.
   */
  public float getInterItemPadding() {
    return interItemPadding;
  }

  public void setInterItemPadding(float interItemPadding) {
    this.interItemPadding = interItemPadding;
  }

  public float getEdgePadding() {
    return edgePadding;
  }

  /**
   * The value is taken as given; negative padding is not rejected.
   */
  public void setEdgePadding(float dgePadding) {
    this.edgePadding = dgePadding;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * The color is a packed int, not a hex string like DesignProfile colors; the parameter name does
   * not mean a flag.
   */
  public void setBackgroundColor(int useBackground) {
    this.backgroundColor = useBackground;
  }

  public int getHeaderColor() {
    return headerColor;
  }

  /**
   * Also a packed int color.
   */
  public void setHeaderColor(int useHeaderColor) {
    this.headerColor = useHeaderColor;
  }

  public String getHeaderTextFont() {
    return headerTextFont;
  }

  /**
   * Stored as a font name string; null is allowed.
   */
  public void setHeaderTextFont(String headerTextTypeface) {
    this.headerTextFont = headerTextTypeface;
  }

  public String getMenuButtonIcon() {
    return menuButtonIcon;
  }

  public void setMenuButtonIcon(String menuButtonIcon) {
    this.menuButtonIcon = menuButtonIcon;
  }

  public float getRowHeight() {
    return rowHeight;
  }

  /**
   * No lower bound; zero or negative heights are stored as is.
   */
  public void setRowHeight(float rowHeight) {
    this.rowHeight = rowHeight;
  }
  
  
}
