/*
 * Binder-based service client for client telemetry. It names the remote interface and start
 * action, reports a minimum APK version and the supported features, and wraps the bound IBinder in
 * a TelemetryServiceProxy. It also supplies the TelemetryLoggingOptions from construction as connection
 * extras. TelemetryCallback later sends its data through that proxy, from getService().
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.common.Feature;


public final class TelemetryService extends GmsClient<TelemetryServiceProxy> {
    private final TelemetryLoggingOptions settings;

    public TelemetryService(Context context, Looper looper, ClientSettings listener, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failureListener) {
        super(context, looper, 270, listener, callbacks, failureListener);
        settings = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final TelemetryServiceProxy createServiceInterface(IBinder binder) {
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
    public final Feature[] getApiFeatures() {
        return Features.ALL;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Extras come from the options passed at construction; null options would throw
        // NullPointerException here.
        return settings.zaa();
    }
}
