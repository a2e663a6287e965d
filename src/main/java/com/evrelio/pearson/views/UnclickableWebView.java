/*
 * A WebView that never handles touch: clicking, focus and long press are turned off, and both
 * touch methods return false, leaving every touch event unconsumed for its parents.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class UnclickableWebView extends WebView {
  public UnclickableWebView(Context context, AttributeSet attrs) {
    super(context, attrs);



    setClickable(false);
    setFocusable(false);
    setFocusableInTouchMode(false);
    setLongClickable(false);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return false;
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    return false;
  }

  @Override public boolean isInTouchMode() {
    return false;
  }
}
