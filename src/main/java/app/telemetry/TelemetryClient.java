/*
 * Client for the telemetry API. The static block builds one ApiDescriptor from the client key and
 * TelemetryClientBuilder, and every instance registers with that descriptor. sendTelemetry submits
 * a task that runs a TelemetryCallback with the given settings and returns its AsyncResult.
 */
package app.telemetry;

import android.content.Context;

import api.ApiClient;
import api.ApiDescriptor;

import common.ClientSettings;
import common.TelemetryApi;
import common.TelemetryOptions;

import features.Features;

import result.AsyncResult;

public final class TelemetryClient extends ApiClient implements TelemetryApi {
    private static final ApiDescriptor.ClientKey SERVICE_BUILDER = new ApiDescriptor.ClientKey();
    private static final ApiDescriptor.ClientBuilder CLIENT_FACTORY = new TelemetryClientBuilder();
    private static final ApiDescriptor API;
    public static final int VERSION;

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, API, options, ApiClient.Settings.DEFAULT);
    }

    @Override
    public final AsyncResult sendTelemetry(ClientSettings settings) {
        com.google.android.gms.common.api.internal.c_2.a_2 builder = com.google.android.gms.common.api.internal.c_2.a();
        builder.d(Features.TELEMETRY);
        builder.c(false);
        builder.b(new TelemetryCallback(settings));
        return this.submit(builder.a());
    }

    static {
        // Static initializers run in textual order, so CLIENT_FACTORY and SERVICE_BUILDER are
        // already set when the descriptor is built here.
        API = new ApiDescriptor("ClientTelemetry.API", CLIENT_FACTORY, SERVICE_BUILDER);
        VERSION = 0;
    }
}
