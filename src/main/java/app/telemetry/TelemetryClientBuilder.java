/*
 * Builder that the telemetry Api uses to create its client: createService casts the
 * untyped options to TelemetryLoggingOptions and passes every other argument unchanged to a new
 * TelemetryService.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> {
    TelemetryClientBuilder() {
    }

    @Override
    public final TelemetryService buildClient(Context context, Looper looper, ClientSettings listener, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failureListener) {
        // An options object that is not a TelemetryLoggingOptions fails here with ClassCastException.
        TelemetryLoggingOptions telemetryOptions = (TelemetryLoggingOptions) options;
        return new TelemetryService(context, looper, listener, telemetryOptions, callbacks, failureListener);
    }
}
