/*
 * Declares one Retrofit GET request to pin_api.php, typed to return a list of reseller pins.
 */
package com.dalvevel.myappstore.network;

import com.dalvevel.myappstore.data.ResellerPin;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiService {

    @GET("pin_api.php")
    Call<List<ResellerPin>> getPins();
}
