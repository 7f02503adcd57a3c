/*
 * Carries a token response of three strings, an int expiry and a new-user flag, and each setter
 * returns the same instance so calls can be chained. It parcels the fields in a fixed order and
 * rebuilds them from that same order. toString prints the fields as JSON through Gson, whose
 * default naming uses these snake_case field names as keys.
 */
package com.elsano.atxremoteviewer.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class TokenWrapper implements Parcelable {
    private String access_token;
    private String token_type;
    private int expires_in;
    private String refresh_token;
    private boolean new_user;

    public String getAccess_token() {
        return access_token;
    }

    public TokenWrapper setAccess_token(String access_token) {
        this.access_token = access_token;
        return this;
    }

    public String getToken_type() {
        return token_type;
    }

    public TokenWrapper setToken_type(String token_type) {
        this.token_type = token_type;
        return this;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public TokenWrapper setExpires_in(int expires_in) {
        this.expires_in = expires_in;
        return this;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public TokenWrapper setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
        return this;
    }

    public boolean isNew_user() {
        return new_user;
    }

    public TokenWrapper setNew_user(boolean new_user) {
        this.new_user = new_user;
        return this;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel string writes accept null, so null tokens survive the round trip; the reads in
        // the Parcel constructor must follow this exact order.
        dest.writeString(this.access_token);
        dest.writeString(this.token_type);
        dest.writeInt(this.expires_in);
        dest.writeString(this.refresh_token);
        // The boolean is stored as 1 or 0 because only an int is written here, and reading treats
        // exactly 1 as true.
        dest.writeInt(this.new_user ? 1 : 0);
    }

    /**
     * All strings start null, expires_in at 0 and new_user false.
     */
    public TokenWrapper() {
    }

    protected TokenWrapper(Parcel in) {
        this.access_token = in.readString();
        this.token_type = in.readString();
        this.expires_in = in.readInt();
        this.refresh_token = in.readString();
        this.new_user = in.readInt() == 1;
    }

    public static final Parcelable.Creator<TokenWrapper> CREATOR = new Parcelable.Creator<TokenWrapper>() {
        @Override public TokenWrapper createFromParcel(Parcel source) {
            return new TokenWrapper(source);
        }

        @Override public TokenWrapper[] newArray(int size) {
            return new TokenWrapper[size];
        }
    };
}
