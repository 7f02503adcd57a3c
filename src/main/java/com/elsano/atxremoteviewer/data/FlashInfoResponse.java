/*
 * Moves the three strings between components as a Parcelable. writeToParcel writes software
 * version, serial number and device in that order, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order. toString gives the fields as JSON.
 */
package com.elsano.atxremoteviewer.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The three text lines of the controller's flash info reply.
 */
public class FlashInfoResponse implements Parcelable {
    private String softwareVersion;
    private String serialNumber;
    private String device;

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // Gson leaves out null fields, so a fresh instance prints {}.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor; swapping two writes
        // would put, say, the serial number into softwareVersion.
        dest.writeString(this.softwareVersion);
        dest.writeString(this.serialNumber);
        dest.writeString(this.device);
    }

    /**
     * Leaves all three fields null until the setters run.
     */
    public FlashInfoResponse() {
    }

    protected FlashInfoResponse(Parcel in) {
        this.softwareVersion = in.readString();
        this.serialNumber = in.readString();
        this.device = in.readString();
    }

    public static final Parcelable.Creator<FlashInfoResponse> CREATOR = new Parcelable.Creator<FlashInfoResponse>() {
        @Override public FlashInfoResponse createFromParcel(Parcel source) {
            return new FlashInfoResponse(source);
        }

        @Override public FlashInfoResponse[] newArray(int size) {
            return new FlashInfoResponse[size];
        }
    };
}
