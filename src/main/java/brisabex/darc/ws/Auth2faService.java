/*
 * Calls three two-factor authentication endpoints over HTTP. Each method serializes its request
 * object to JSON with Gson, posts it as UTF-8 to a path under the base URL for operator 0, and
 * maps the reply body back into the matching response type. The calls are synchronous and block
 * until the server answers. A new client and Gson instance are built per call, so the methods
 * share no state and can be called in any order.
 */
package brisabex.darc.ws;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import brisabex.darc.ATRecargaApp;
import brisabex.darc.ws.DTOs.TransactAPI.GetVias2fa_request;
import brisabex.darc.ws.DTOs.TransactAPI.GetVias2fa_response;
import brisabex.darc.ws.DTOs.TransactAPI.Login2fa_request;
import brisabex.darc.ws.DTOs.TransactAPI.Login2fa_response;
import brisabex.darc.ws.DTOs.TransactAPI.SendToken2fa_request;
import brisabex.darc.ws.DTOs.TransactAPI.SendToken2fa_response;

public class Auth2faService {

    /**
     * Posts to /transact/auth/getvias2fa; any non-success HTTP status becomes an IOException,
     * otherwise the body is parsed as GetVias2fa_response.
     */
    public GetVias2fa_response getVias2fa(GetVias2fa_request request) throws IOException {
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String json = new Gson().toJson(request);
        RequestBody body = RequestBody.create(JSON, json);
        // Operator index 0 is hard-wired, so every call goes to the same base URL regardless of
        // the request contents.
        Request httpRequest = new Request.Builder()
                .url(ATRecargaApp.getInstance().getBaseUrlForOperator(0) + "/transact/auth/getvias2fa")
                .post(body)
                .build();
        Response response = client.newCall(httpRequest).execute();
        // The status is checked before the body is read, so error pages are never handed to Gson.
        if (!response.isSuccessful())
            throw new IOException("Error realizando solicitud");
        // The body is read as a single string and then parsed; a body that does not fit the
        // response type's fields is left to Gson to reject or leave unset.
        String res = response.body().string();
        return new Gson().fromJson(res, GetVias2fa_response.class);
    }

    /**
     * Same flow as getVias2fa, posting to /transact/auth/login2fa and parsing Login2fa_response.
     */
    public Login2fa_response login2fa(Login2fa_request request) throws IOException {
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String json = new Gson().toJson(request);
        RequestBody body = RequestBody.create(JSON, json);
        Request httpRequest = new Request.Builder()
                .url(ATRecargaApp.getInstance().getBaseUrlForOperator(0) + "/transact/auth/login2fa")
                .post(body)
                .build();
        Response response = client.newCall(httpRequest).execute();
        if (!response.isSuccessful())
            throw new IOException("Error realizando solicitud");
        String res = response.body().string();
        return new Gson().fromJson(res, Login2fa_response.class);
    }

    /**
     * Same flow as getVias2fa, posting to /transact/auth/sendToken2fa and parsing
     * SendToken2fa_response.
     */
    public SendToken2fa_response sendToken2fa(SendToken2fa_request request) throws IOException {
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String json = new Gson().toJson(request);
        RequestBody body = RequestBody.create(JSON, json);
        Request httpRequest = new Request.Builder()
                .url(ATRecargaApp.getInstance().getBaseUrlForOperator(0) + "/transact/auth/sendToken2fa")
                .post(body)
                .build();
        Response response = client.newCall(httpRequest).execute();
        if (!response.isSuccessful())
            throw new IOException("Error realizando solicitud");
        String res = response.body().string();
        return new Gson().fromJson(res, SendToken2fa_response.class);
    }
}
