package app.auth.google;

import java.util.Map;

import retrofit2.d;
import retrofit2.z.j_2;
import retrofit2.z.n_2;

import yo.comments.google.api.model.TokenResponse;

public interface WebService {

    /**
     * The caller builds the whole form body as one string and supplies the headers on each call.
     */
    @n_2("token")
     d<TokenResponse> postToken(@j_2 Map<String, String> headers, @retrofit2.z.a String body);
}
