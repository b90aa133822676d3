package org.cydelin.main;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tag and title of one theme page, parcelable so the adapter's page list can be saved and
 * restored.
 */
public class ThemePageDescriptor implements Parcelable {
    private String tag = null;
    private String title = null;

    /**
     * Theme
     * @return Tag
     */
    public String getFragmentTag() {
        return(tag);
    }

    /**
     * Theme
     * @return Title
     */
    public String getTitle() {
        return(title);
    }

    public static final Creator<ThemePageDescriptor> CREATOR =
        new Creator<ThemePageDescriptor>() {
            public ThemePageDescriptor createFromParcel(
                Parcel parcel) {
                return(new ThemePageDescriptor(parcel));
            }

            public ThemePageDescriptor[] newArray(int size) {
                return(new ThemePageDescriptor[size]);
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the read order in the Parcel constructor: tag, then
        // title.
        dest.writeString(tag);
        dest.writeString(title);
    }

    /**
     * Builds a page descriptor with the specified tag AND title
     * @param pTag A tag for this fragment. This tag should be unique.
     * @param pTitle A title for this fragment in a viewpager.
     */
    public ThemePageDescriptor(String pTag,
                                 String pTitle) {
        super();

        tag = pTag;
        title = pTitle;
    }

    private ThemePageDescriptor(Parcel parcel) {
        tag = parcel.readString();
        title = parcel.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return(0);
    }
}
