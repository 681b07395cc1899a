/*
 * Binder-based service client for client telemetry. It names the remote interface and start
 * action, reports a minimum APK version and the supported features, and wraps the bound IBinder in
 * a TelemetryServiceProxy. It also supplies the TelemetryOptions from construction as connection
 * extras. TelemetryCallback later casts getService() to that proxy to send settings.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import callback.ConnectionCallbacks;
import callback.FailureListener;

import common.ConnectionListener;
import common.ServiceClient;
import common.TelemetryOptions;

import feature.Feature;

import features.Features;

public final class TelemetryService extends ServiceClient {
    private final TelemetryOptions settings;

    public TelemetryService(Context context, Looper looper, ConnectionListener listener, TelemetryOptions options, ConnectionCallbacks callbacks, FailureListener failureListener) {
        super(context, looper, 270, listener, callbacks, failureListener);
        settings = options;
    }

    @Override
    protected final String getInterfaceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesDefaultBinding() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface asInterface(IBinder binder) {
        TelemetryServiceProxy proxy;
        // A null binder yields a null interface instead of a proxy.
        if (binder == null) {
            proxy = null;
        } else {
            // If the binder is in this process and already implements the interface, that local
            // object is reused; otherwise a new proxy wraps the remote binder.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (localInterface instanceof TelemetryServiceProxy) {
                proxy = (TelemetryServiceProxy) localInterface;
            } else {
                proxy = new TelemetryServiceProxy(binder);
            }
        }

        return proxy;
    }

    @Override
    public final Feature[] getFeatures() {
        return Features.ALL;
    }

    @Override
    protected final Bundle getExtras() {
        // Extras come from the options passed at construction; null options would throw
        // NullPointerException here.
        return settings.toBundle();
    }
}
