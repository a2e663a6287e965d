/*
 * Central list of all navigation, table and cell styles, together with the navigation style
 * currently in use.
 */
package com.evrelio.pearson.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every navigation, table and cell style, which register themselves here when they are
 * constructed, and the navigation style in use.
 */
public class CustomStyleManager {

  /**
   * The list references are final but the lists are not: style constructors append to them, and
   * nothing in this class removes entries.
   */
  public final List<NavigationStyle> navigationStyles = new ArrayList<>();
  public final List<TableStyle> tableStyles = new ArrayList<>();
  public final List<CellStyle> cellStyles = new ArrayList<>();

  private NavigationStyle currentNavStyle;

  /**
   * Overwrites the previous style; null is accepted.
   */
  public void setCurrentNavStyle( NavigationStyle style ) {
    currentNavStyle = style;
  }

}
