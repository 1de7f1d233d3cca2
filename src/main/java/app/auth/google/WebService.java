/*
 * Retrofit interface for a single POST to the token path, with caller-supplied headers and a raw
 * String body.
 */
package app.auth.google;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface WebService {

    @POST("token")
    Call<TokenResponse> postToken(@HeaderMap Map<String, String> headers, @Body String body);
}
