/*
 * Builder that the telemetry ApiDescriptor uses to create its client: createService casts the
 * untyped options to TelemetryOptions and passes every other argument unchanged to a new
 * TelemetryService.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiDescriptor;

import callback.ConnectionCallbacks;
import callback.FailureListener;

import common.ConnectionListener;
import common.TelemetryOptions;

final class TelemetryClientBuilder extends ApiDescriptor.ClientBuilder {
    TelemetryClientBuilder() {
    }

    @Override
    public final ApiDescriptor.Client createService(Context context, Looper looper, ConnectionListener listener, Object options, ConnectionCallbacks callbacks, FailureListener failureListener) {
        // An options object that is not a TelemetryOptions fails here with ClassCastException.
        TelemetryOptions telemetryOptions = (TelemetryOptions) options;
        return new TelemetryService(context, looper, listener, telemetryOptions, callbacks, failureListener);
    }
}
