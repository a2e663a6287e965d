/*
 * Cell style record that adds itself to the shared style manager's list when it is constructed.
 */
package com.evrelio.pearson.content;

import java.io.Serializable;

/**
 * Cell style settings; like the navigation and table styles, every instance registers itself
 * with the shared style manager when constructed.
 */
public class CellStyle implements Serializable {

  /**
   * Null until setCellType is called.
   */
  private String cellType = null;

  /**
   * Requires AppDetails.styleManager to exist already, or construction throws.
   */
  public CellStyle() {
    // register with the style manager
    AppDetails.styleManager.cellStyles.add(this);
  }

  /**
   * Stores the value as given; null is accepted.
   */
  public void setCellType( String type ) {
    cellType = type;
  }

}
