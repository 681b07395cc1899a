/*
 * RemoteCall that takes a TelemetryService and a TaskCompletionSource, sends the stored TelemetryData
 * through the service's TelemetryServiceProxy, and then completes the holder with a null result.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall<TelemetryService, TaskCompletionSource<Void>> {
    public final TelemetryData data;

    public TelemetryCallback(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void accept(TelemetryService client, TaskCompletionSource<Void> result) throws RemoteException {
        TelemetryServiceProxy proxy = client.getService();
        // The holder is completed only after send returns, so if send throws, setResult is never
        // reached.
        proxy.send(data);
        result.setResult(null);
    }
}
