package app.auth.google;

import common.log.Logger;

import f.b.a.a.a.a.c;

import java.util.Map;

import kotlin.o_2;
import kotlin.t.d0;

import kotlinx.serialization.r.l_2;

import m.v;

import retrofit2.s;
import retrofit2.t;
import retrofit2.y.b.k_2;

import rs.lib.mp.network.HttpClientProvider;

import yo.comments.google.api.model.TokenResponse;

/**
 * Exchanges an OAuth2 authorization code for a token against Google's token endpoint. Each
 * fetchToken call makes one blocking HTTP request.
 */
public final class GoogleWebClient {
    private final WebService webService;

    public GoogleWebClient() {
        final kotlinx.serialization.r.a json = l_2.b(null, JsonConfig.INSTANCE, 1, null);
        v mediaType = v.c("application/json");
        t.b builder = new t.b();
        builder.f(HttpClientProvider.getClient());
        builder.b("https://oauth2.googleapis.com/");
        builder.a(k_2.f());

        builder.a(c.a(json, mediaType));

        final Object service = builder.d().b(WebService.class);
        this.webService = (WebService) service;
    }

    /**
     * Blocks the calling thread until the response arrives. Returns null both for a non-success
     * status and for a success response with no body.
     */
    public final TokenResponse fetchToken(String clientId, String clientSecret, String code) {
        String codeParam = "code=" + code;
        String clientIdParam = "client_id=" + clientId;
        String clientSecretParam = "client_secret=" + clientSecret;
        // The redirect_url parameter is always sent with an empty value.
        String formBody = codeParam + "&" + clientIdParam + "&redirect_url=" + "" + "&grant_type=authorization_code&" + clientSecretParam;
        String sb = formBody;

        Map<String, String> headers = d0.g(o_2.a("Content-Type", "application/x-www-form-urlencoded"), o_2.a("Accept", "application/json"));
        s<TokenResponse> response = this.webService.postToken(headers, sb).execute();
        Logger.log("GoogleWebClient", "token: reponse code=" + response.b());
        // On failure, the error body is only logged. The caller gets the same null as for an empty
        // success body.
        if (!response.e()) {
            m.d0 errorBody = response.d();
            if (errorBody != null) {
                Logger.log("GoogleWebClient", "token: error " + errorBody.N());
            }
            return null;
        } else {
            TokenResponse body = response.a();
            if (body != null) {
                return body;
            }
            return null;
        }
    }
}
