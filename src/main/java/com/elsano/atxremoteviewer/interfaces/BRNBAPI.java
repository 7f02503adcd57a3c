package com.elsano.atxremoteviewer.interfaces;

import com.google.gson.JsonElement;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit API for the remote command server.
 */

public interface BRNBAPI {

    /**
     * Command 101, sent as multipart with the device serial number and masks.
     *
     * @param cmd                    Command
     * @param sn                     Serial number of the device
     * @param devicetype             Device type
     * @param systemMask             Input mask
     * @param ExpButton              Output mask
     * @param mask                   Value mask
     * @param lang                   Language of the response
     * @param vrs                    App version
     * @param climavrs               Controller version
     * @return {@link retrofit2.Call} which holds {@link com.google.gson.JsonElement}
     */
    @Multipart
    @POST("/atfdrive/cs.php")
    Call<JsonElement> send101CommandWithSerial(@Part("CMD") RequestBody cmd,
                                               @Part("SN") RequestBody sn,
                                               @Part("TIPO") RequestBody devicetype,
                                               @Part("INPUTMASK") RequestBody systemMask,
                                               @Part("OUTPUTMASK") RequestBody ExpButton,
                                               @Part("VALMASK") RequestBody mask,
                                               @Part("LANG") RequestBody lang,
                                               @Part("VRS") RequestBody vrs,
                                               @Part("CLIMAVRS") RequestBody climavrs);

    /**
     * Overload of command 101 that sends arbitrary fields as a form body; the path has a trailing
     * slash unlike the multipart variant.
     */
    @FormUrlEncoded
    @POST("/atfdrive/cs.php/")
    Call<JsonElement> send101CommandWithSerial(@FieldMap Map<String, String> params);

    /**
     * Command 202, sent as multipart with sync ids, masks and values.
     *
     * @param cmd                    Command
     * @param sync                   Sync id
     * @param chatsync               Chat sync id
     * @param mask1                  First mask
     * @param mask2                  Second mask
     * @param vals                   Values
     * @return {@link retrofit2.Call} which holds {@link com.google.gson.JsonElement}
     */
    @Multipart
    @POST("/atfdrive/cs.php")
    Call<JsonElement> send202CommandWithSync(@Part("CMD") RequestBody cmd,
                                             @Part("SYNC") RequestBody sync,
                                             @Part("CHATSYNC") RequestBody chatsync,
                                             @Part("MASK1") RequestBody mask1,
                                             @Part("MASK2") RequestBody mask2,
                                             @Part("VALS") RequestBody vals);

    /**
     * Form-encoded overload of command 202 whose whole body is passed as one string.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/atfdrive/cs.php/")
    Call<JsonElement> send202CommandWithSync(@Body String body);

    /**
     * Command 400, sends an image.
     *
     * @param cmd                    Command
     * @param f                      Image payload
     * @return {@link retrofit2.Call} which holds {@link com.google.gson.JsonElement}
     */
    @FormUrlEncoded
    @POST("/atfdrive/cs.php")
    Call<JsonElement> send400CommandWithImage(@Field("CMD") String cmd,
                                             @Field("F") String f);
}
