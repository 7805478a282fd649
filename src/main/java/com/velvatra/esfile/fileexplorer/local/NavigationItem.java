/*
 * Parcelable entry pairing a storage category and index, taken from a remote StorageLocation, with
 * optional extras and a pinned flag. It can be passed between Android components.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.esfile.fileexplorer.StorageLocation;

public class NavigationItem implements Parcelable {
    public StorageLocation category;
    public int index;
    public Bundle extras;
    public boolean pinned;

    /**
     * Copies only the root's type and index, not the root object. extras stays null in this
     * constructor.
     */
    public NavigationItem(com.velvatra.esfile.fileexplorer.remote.StorageLocation root, boolean pinned) {
        this.category = root.getType();
        this.index = root.getIndex();
        this.pinned = pinned;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: category, index, extras, pinned.
     * Any change to one side must be made to the other.
     */
    private NavigationItem(Parcel parcel) {
        this.category = (StorageLocation) parcel.readSerializable();
        this.index = parcel.readInt();
        // A null extras bundle written by writeParcelable comes back as null here.
        this.extras = (Bundle) parcel.readParcelable(Bundle.class.getClassLoader());
        this.pinned = parcel.readInt() == 1;
    }

    public NavigationItem(com.velvatra.esfile.fileexplorer.remote.StorageLocation root, boolean pinned, Bundle extras) {
        this(root, pinned);
        this.extras = extras;
    }

    public static final Creator<NavigationItem> CREATOR = new Creator<NavigationItem>() {
        @Override
        public NavigationItem createFromParcel(Parcel parcel) {
            return new NavigationItem(parcel);
        }

        @Override
        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(this.category);
        parcel.writeInt(this.index);
        parcel.writeParcelable(this.extras, flags);
        // The boolean is stored as an int, 1 for true and 0 for false, and read back as "== 1".
        parcel.writeInt(this.pinned ? 1 : 0);
    }

    public StorageLocation getCategory() {
        return category;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasCategory() {
        return category != null;
    }
}
