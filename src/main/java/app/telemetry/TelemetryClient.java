/*
 * Client for the telemetry API. The static block builds one Api from the client key and
 * TelemetryClientBuilder, and every instance registers with that descriptor. log submits
 * a task that runs a TelemetryCallback with the given data and returns its Task.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;


import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    private static final Api.ClientKey<TelemetryService> CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> CLIENT_BUILDER = new TelemetryClientBuilder();
    private static final Api<TelemetryLoggingOptions> API;
    public static final int VERSION;

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData data) {
        TaskApiCall.Builder<TelemetryService, Void> builder = TaskApiCall.builder();
        builder.setFeatures(Features.TELEMETRY);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(data));
        return this.doBestEffortWrite(builder.build());
    }

    static {
        // Static initializers run in textual order, so CLIENT_BUILDER and CLIENT_KEY are
        // already set when the descriptor is built here.
        API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
        VERSION = 0;
    }
}
