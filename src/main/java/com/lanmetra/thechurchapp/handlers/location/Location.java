/*
 * Holds one location: a title, up to three address lines, coordinates, extra field items and an
 * optional map pin. LocationParser fills it and LocationsHandler keeps a list of them. The list is
 * sorted through compareTo, and the instances are passed between components as a Parcelable. The
 * getters turn the address lines into one-line, multi-line and map-link forms that the list rows,
 * detail view and directions button use.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Location implements Parcelable, Comparable<Location> {

    // region Private Constants

    private static final String TAG = "Location";

    // endregion

    // region Public Constants

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    // endregion

    // region Private Members

    @Expose
    private ArrayList<String> address = null;
    @Expose
    private double latitude = 0.0;
    @Expose
    private double longitude = 0.0;
    @Expose
    private ArrayList<FieldItem> items;
    private Drawable mapPin = null;

    // endregion

    // region Public Members

    @Expose
    public String title = null;

    // endregion

    // region Constructors

    public Location() {
        address = new ArrayList<>();
        items = new ArrayList<>();
    }

    /**
     * The fields are read in the same order that writeToParcel writes them, and the two methods
     * must change together.
     */
    private Location(Parcel in) {
        title = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.createStringArrayList();
        items = new ArrayList<>();
        in.readTypedList(items, FieldItem.CREATOR);
    }

    // endregion

    // region Public Methods

    public void addAddressLine(String line) {
        address.add(line);
    }

    public void addFieldItems(List<FieldItem> items) {
        this.items.addAll(items);
    }

    // region Comparable

    @Override
    public int compareTo(Location loc2) {
        // Orders by distance from the device when a distance is known (a negative value means
        // unknown), and otherwise by title. The difference is truncated to int, so 1.7 and 0.9
        // give (int) 0.8 = 0 and compare as equal.
        float dist1 = LocationUtil.distanceFrom(this);
        if (dist1 >= 0) {
            return (int) (dist1 - LocationUtil.distanceFrom(loc2));
        } else if (title != null) {
            return title.compareTo(loc2.title);
        } else {
            return 0;
        }
    }

    // endregion

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeStringList(address);
        dest.writeTypedList(items);
    }

    // endregion

    // region Getters & Setters

    public String getAddressLine(int i) {
        // The index is 1-based, so getAddressLine(1) reads element 0. An index past the stored
        // lines, or a stored null line, yields "" so that format strings always get three non-null
        // values.
        String line = null;
        if (i - 1 < address.size()) {
            line = address.get(i - 1);
        }
        if (line == null) {
            line = "";
        }
        return line;
    }

    public String getCompleteAddress() {
        // With only one address line, "12 Main" becomes "12 Main  ", and the trailing spaces are
        // trimmed to "12 Main".
        return getFormattedAddress("%s %s %s");
    }

    public String getDisplayAddress() {
        String address = getFormattedAddress("%s%n%s%n%s");
        // If no line has text, the trimmed result is empty and null is returned, which callers
        // treat as "no address".
        return StringUtils.isNotEmpty(address) ? address : null;
    }

    public String getFormattedDescription() {
        String address = getDisplayAddress();
        // The title and the address are combined on separate lines when both are present. Either
        // one alone is returned as is, and null is returned when neither exists.
        boolean bTitle = StringUtils.isNotEmpty(title);
        boolean bAddress = StringUtils.isNotEmpty(address);

        if (bTitle && bAddress) {
            return String.format("%s%n%s", title, address);
        } else if (bTitle) {
            return title;
        } else if (bAddress) {
            return address;
        } else {
            return null;
        }
    }

    public Uri getGoogleMapsUri() {
        String format = null;
        // The device location is used if it is available. With a location, a directions link from
        // the device's coordinates is built, and without one, a search link at zoom 16 is built.
        // The stored coordinates are added only when hasPosition is true.
        android.location.Location loc = LocationUtil.getInstance().getLocation(null);
        if (loc != null) {
            if (hasPosition()) {
                format = String.format("%s?saddr=%f,%f&daddr=%s&sll=%f,%f", "http://maps.google.com/maps", loc.getLatitude(), loc.getLongitude(), URLEncoder.encode(getCompleteAddress()), latitude, longitude);
            } else {
                format = String.format("%s?saddr=%f,%f&daddr=%s", "http://maps.google.com/maps", loc.getLatitude(), loc.getLongitude(), URLEncoder.encode(getCompleteAddress()));
            }
        } else {
            if (hasPosition()) {
                format = String.format("%s?q=%s&ll=%f,%f&z=16", "http://maps.google.com/maps", URLEncoder.encode(getCompleteAddress()), latitude, longitude);
            } else {
                format = String.format("%s?q=%s&z=16", "http://maps.google.com/maps", URLEncoder.encode(getCompleteAddress()));
            }
        }

        Log.d(TAG, "Google Maps Uri: " + format);
        return (format != null) ? Uri.parse(format) : null;
    }

    public List<FieldItem> getItems() {
        return items;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Drawable getMapPin() {
        return mapPin;
    }

    public boolean hasAddress() {
        return (!address.isEmpty());
    }

    public boolean hasPosition() {
        // A coordinate of exactly 0.0 on either axis is treated as having no position. A point on
        // the equator or the prime meridian is therefore handled as address-only.
        return (latitude != 0.0 && longitude != 0.0);
    }

    /**
     * A location counts as valid if it has either a position or at least one address line.
     */
    public boolean isValid() {
        return hasPosition() || hasAddress();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMapPin(Drawable mapPin) {
        this.mapPin = mapPin;
    }


    // endregion

    // endregion

    // region Private Methods

    private String getFormattedAddress(String format) {
        // Missing lines become empty strings, so the "%n" form can leave blank lines inside the
        // text. Only the outer ends are trimmed.
        return String.format(format, getAddressLine(1), getAddressLine(2), getAddressLine(3)).trim();
    }

    // endregion

}
