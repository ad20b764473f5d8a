package com.pritelio.client.mpcwrapper.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum MPCPlayerType {

    @SerializedName( value = "NONE")  NONE,
    @SerializedName( value = "ENDUSER") ENDUSER,
    /**
     * The alternate names let Gson also read the strings "0" and "1" as these constants.
     */
    @SerializedName( value = "MOBILE", alternate = "0")  MOBILE,
    @SerializedName(value = "CLOUD", alternate = "1")  CLOUD

}
