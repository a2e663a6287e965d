/*
 * Receives the feature whose button was pressed in a FeaturePanel.
 */
package com.evrelio.nativeapp.tdiflipbook.features.featurebar;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public interface FeaturePanelDelegate {
    void featureButtonPressedWithIntType(BookInfo.Feature type);
}
