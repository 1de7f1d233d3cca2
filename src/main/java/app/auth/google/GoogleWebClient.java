/*
 * Exchanges an authorization code for a token at Google's OAuth2 token endpoint. The constructor
 * builds one Retrofit WebService on the shared HTTP client. fetchToken assembles a form body,
 * posts it synchronously through that service, and maps the reply to a TokenResponse or to null.
 */
package app.auth.google;

import common.log.Logger;

import com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

import java.io.IOException;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rs.lib.mp.network.HttpClientProvider;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleWebClient {
    private final WebService webService;

    public GoogleWebClient() {
        final Json json = JsonKt.Json(Json.Default, JsonConfig.INSTANCE);
        MediaType mediaType = MediaType.get("application/json");
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(HttpClientProvider.getClient());
        builder.baseUrl("https://oauth2.googleapis.com/");
        // Converter order matters because Retrofit asks the factories in turn. The scalars factory
        // claims the String request body and sends it as is, while TokenResponse, which it cannot
        // handle, falls through to the JSON factory below.
        builder.addConverterFactory(ScalarsConverterFactory.create());

        builder.addConverterFactory(KotlinSerializationConverterFactory.create(json, mediaType));

        this.webService = builder.build().create(WebService.class);
    }

    /**
     * Blocks the calling thread until the server replies. Network failures surface as IOException,
     * while a non-2xx status is logged and returns null instead of throwing.
     */
    public final TokenResponse fetchToken(String clientId, String clientSecret, String code) throws IOException {
        String codeParam = "code=" + code;
        String clientIdParam = "client_id=" + clientId;
        String clientSecretParam = "client_secret=" + clientSecret;
        // Values are joined verbatim with no encoding, so with code abc and client id x the body
        // starts code=abc&client_id=x&redirect_url=&grant_type=...
        String formBody = codeParam + "&" + clientIdParam + "&redirect_url=&grant_type=authorization_code&" + clientSecretParam;

        // Content-Type marks the String body as form data, and Accept asks for the JSON that the
        // converter expects.
        Map<String, String> headers = MapsKt.mapOf(TuplesKt.to("Content-Type", "application/x-www-form-urlencoded"), TuplesKt.to("Accept", "application/json"));
        Response<TokenResponse> response = this.webService.postToken(headers, formBody).execute();
        Logger.log("GoogleWebClient", "token: response code=" + response.code());
        if (!response.isSuccessful()) {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                // string() consumes the error body, so it can be read only once.
                Logger.log("GoogleWebClient", "token: error " + errorBody.string());
            }
            return null;
        } else {
            return response.body();
        }
    }
}
