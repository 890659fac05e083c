/*
 * Holds a web entry's title, URL and icon string and lets Android pass it between components as a
 * Parcelable, writing and reading the three strings in one fixed order.
 */
package com.dalrarel.browser.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseWebInfo implements Parcelable{
    public String title;
    public String url;
    public String icon;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(icon);
    }

    public BaseWebInfo(){}

    public static final Creator<BaseWebInfo> CREATOR = new Creator<BaseWebInfo>() {
        @Override
        public BaseWebInfo createFromParcel(Parcel source) {
            return new BaseWebInfo(source);
        }

        @Override
        public BaseWebInfo[] newArray(int size) {
            return new BaseWebInfo[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them (title, url, icon);
     * reordering either side would silently swap values.
     */
    public BaseWebInfo(Parcel in){
        this.title = in.readString();
        this.url = in.readString();
        this.icon = in.readString();
    }
}
