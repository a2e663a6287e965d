/*
 * Carries one cell of a sliding grid (title, tagline, image, position and flags) between Android
 * components as a Parcelable. writeToParcel packs every field as text into an eight-element string
 * array, and the Parcel constructor, reached through CREATOR, unpacks it by the same index order.
 */
package com.evrelio.pearson.content.parent;

import android.os.Parcel;
import android.os.Parcelable;

public class SlidingGridItem implements Parcelable {
    private final String id;
    public final  String title;
    public final  String tagline;
    public final  Boolean isApp;
    public final  Boolean isQuestion;
    private final String appID;
    public final String cellImage;
    public final String pos;

    public SlidingGridItem(int theID, String theTitle, String theTagline, Boolean aisApp, String theAppID, String theCellimage, String thePosition, Boolean theisQuestion) {
        // The numeric id is stored as text so it fits the all-string parcel format.
        this.id = String.valueOf(theID);
        this.title = theTitle;
        this.tagline = theTagline;
        this.isApp = aisApp;
        this.isQuestion = theisQuestion;
        this.appID  = theAppID;
        this.cellImage =  theCellimage;
        this.pos = thePosition;
    }

    //c'tor from Parcel
    private SlidingGridItem (Parcel _in)
    {
        // The indices must match writeToParcel exactly; reordering either side swaps fields on the
        // reading end.
        String[]    numbers = new String[8];

        _in.readStringArray (numbers);
        this.id            = numbers[0];
        this.title = numbers[1];
        this.tagline = numbers[2];
        // Boolean.valueOf is true only for "true" ignoring case. A null flag is written as "null"
        // and reads back as false.
        this.isApp = Boolean.valueOf(numbers[3]);
        this.appID = numbers[4];
        this.cellImage = numbers[5];
        this.pos = numbers[6];
        this.isQuestion = Boolean.valueOf(numbers[7]);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[]    numbers = new String[8];

        numbers[0]  = this.id;
        numbers[1]  = this.title;
        numbers[2]  = this.tagline;
        numbers[3]  = String.valueOf(this.isApp);
        numbers[4]  = this.appID;
        numbers[5]  = this.cellImage;
        numbers[6]  = this.pos;
        numbers[7]  = String.valueOf(this.isQuestion);

        dest.writeStringArray (numbers);
    }

    /**
     * Android looks up this static field by name to recreate items from a Parcel.
     */
    public static final Parcelable.Creator    CREATOR = new Parcelable.Creator()
    {
        public SlidingGridItem createFromParcel(Parcel in)
        {
            return new SlidingGridItem(in);
        }

        public SlidingGridItem[] newArray(int size)
        {
            return new SlidingGridItem[size];
        }
    };
}
