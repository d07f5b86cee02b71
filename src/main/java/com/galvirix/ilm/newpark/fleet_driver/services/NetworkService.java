/*
 * Declares Retrofit POST calls to the relative paths otm/getShipment and
 * otm/getCarrierActiveShipments, sending otm_url and otm_auth as HTTP headers and a Gson
 * JsonObject as the JSON request body.
 */
package com.galvirix.ilm.newpark.fleet_driver.services;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface NetworkService {

     @POST("otm/getShipment") Call<JsonObject> getShipment(@Header("otm_url") String otmUrl, @Header("otm_auth") String authCode, @Body JsonObject jsonObject);
     @POST("otm/getCarrierActiveShipments") Call<JsonObject> getCarrierActiveShipments(@Header("otm_url") String otmUrl, @Header("otm_auth") String authCode, @Body JsonObject jsonObject);

}
