/*
 * Holds an image URL plus a width and height that start at zero.
 */
package com.evrelio.pearson.content;

public class ImageResource {
  
  public int width=0;
  public int height=0;
  public String url;
  
  /**
   * Sets only the URL; size fields stay zero until assigned.
   */
  public ImageResource(String url) {
    this.url=url;
  }
  
}
