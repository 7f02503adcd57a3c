/*
 * Holds one set of thirteen numeric readings, eleven shorts and two ints, with plain getters and
 * setters, and lets Android pass it between components as a Parcelable. writeToParcel stores every
 * field as an int in a fixed order, and the Parcel constructor reads them back in that same order,
 * narrowing the short fields again. CREATOR is the entry point Android uses to rebuild instances,
 * and toString renders the object as JSON through Gson.
 */
package com.elsano.atxremoteviewer.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class PowerValResponse implements Parcelable {
    private short usOut_Mot1;
    private short usOut_Mot2;
    private short usOut_EV1;
    private short usOut_EV2;
    private short usOut_EV3;
    private short usOut_EV4;
    private short usOut_EV5;
    private short usOut_EV6;
    private short usVin;
    private short usRpm_Mot1;
    private short usRpm_Mot2;
    /**
     * The two ucDC fields are int rather than short, so they round-trip through the parcel with no
     * cast.
     */
    private int ucDC_Mot1;
    private int ucDC_Mot2;

    public short getUsOut_Mot1() {
        return usOut_Mot1;
    }

    public void setUsOut_Mot1(short usOut_Mot1) {
        this.usOut_Mot1 = usOut_Mot1;
    }

    public short getUsOut_Mot2() {
        return usOut_Mot2;
    }

    public void setUsOut_Mot2(short usOut_Mot2) {
        this.usOut_Mot2 = usOut_Mot2;
    }

    public short getUsOut_EV1() {
        return usOut_EV1;
    }

    public void setUsOut_EV1(short usOut_EV1) {
        this.usOut_EV1 = usOut_EV1;
    }

    public short getUsOut_EV2() {
        return usOut_EV2;
    }

    public void setUsOut_EV2(short usOut_EV2) {
        this.usOut_EV2 = usOut_EV2;
    }

    public short getUsOut_EV3() {
        return usOut_EV3;
    }

    public void setUsOut_EV3(short usOut_EV3) {
        this.usOut_EV3 = usOut_EV3;
    }

    public short getUsOut_EV4() {
        return usOut_EV4;
    }

    public void setUsOut_EV4(short usOut_EV4) {
        this.usOut_EV4 = usOut_EV4;
    }

    public short getUsOut_EV5() {
        return usOut_EV5;
    }

    public void setUsOut_EV5(short usOut_EV5) {
        this.usOut_EV5 = usOut_EV5;
    }

    public short getUsOut_EV6() {
        return usOut_EV6;
    }

    public void setUsOut_EV6(short usOut_EV6) {
        this.usOut_EV6 = usOut_EV6;
    }

    public short getUsVin() {
        return usVin;
    }

    public void setUsVin(short usVin) {
        this.usVin = usVin;
    }

    public short getUsRpm_Mot1() {
        return usRpm_Mot1;
    }

    public void setUsRpm_Mot1(short usRpm_Mot1) {
        this.usRpm_Mot1 = usRpm_Mot1;
    }

    public short getUsRpm_Mot2() {
        return usRpm_Mot2;
    }

    public void setUsRpm_Mot2(short usRpm_Mot2) {
        this.usRpm_Mot2 = usRpm_Mot2;
    }

    public int getUcDC_Mot1() {
        return ucDC_Mot1;
    }

    public void setUcDC_Mot1(int ucDC_Mot1) {
        this.ucDC_Mot1 = ucDC_Mot1;
    }

    public int getUcDC_Mot2() {
        return ucDC_Mot2;
    }

    public void setUcDC_Mot2(int ucDC_Mot2) {
        this.ucDC_Mot2 = ucDC_Mot2;
    }

    @Override
    public String toString() {
        // A fresh Gson instance serializes the private fields by reflection, giving a JSON object
        // keyed by the field names as spelled here, such as usOut_Mot1.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each short is widened to int on write, so -3 is stored as the int -3. The order of these
        // writes must stay identical to the reads in the Parcel constructor, since a parcel
        // carries no field names.
        dest.writeInt(this.usOut_Mot1);
        dest.writeInt(this.usOut_Mot2);
        dest.writeInt(this.usOut_EV1);
        dest.writeInt(this.usOut_EV2);
        dest.writeInt(this.usOut_EV3);
        dest.writeInt(this.usOut_EV4);
        dest.writeInt(this.usOut_EV5);
        dest.writeInt(this.usOut_EV6);
        dest.writeInt(this.usVin);
        dest.writeInt(this.usRpm_Mot1);
        dest.writeInt(this.usRpm_Mot2);
        dest.writeInt(this.ucDC_Mot1);
        dest.writeInt(this.ucDC_Mot2);
    }

    /**
     * Leaves every field at zero; callers fill values through the setters.
     */
    public PowerValResponse() {
    }

    protected PowerValResponse(Parcel in) {
        // Casting narrows back to short. A value written from a short comes back unchanged, while
        // an int outside the short range would wrap, e.g. 70000 becomes 4464.
        this.usOut_Mot1 = (short) in.readInt();
        this.usOut_Mot2 = (short) in.readInt();
        this.usOut_EV1 = (short) in.readInt();
        this.usOut_EV2 = (short) in.readInt();
        this.usOut_EV3 = (short) in.readInt();
        this.usOut_EV4 = (short) in.readInt();
        this.usOut_EV5 = (short) in.readInt();
        this.usOut_EV6 = (short) in.readInt();
        this.usVin = (short) in.readInt();
        this.usRpm_Mot1 = (short) in.readInt();
        this.usRpm_Mot2 = (short) in.readInt();
        this.ucDC_Mot1 = in.readInt();
        this.ucDC_Mot2 = in.readInt();
    }

    public static final Parcelable.Creator<PowerValResponse> CREATOR = new Parcelable.Creator<PowerValResponse>() {
        @Override public PowerValResponse createFromParcel(Parcel source) {
            return new PowerValResponse(source);
        }

        @Override public PowerValResponse[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new PowerValResponse[size];
        }
    };
}
