/*
 * Builder that the telemetry Api uses to create its client: buildClient passes its arguments
 * unchanged to a new TelemetryService.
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
        return new TelemetryService(context, looper, listener, options, callbacks, failureListener);
    }
}
