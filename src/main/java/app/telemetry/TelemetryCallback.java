/*
 * Callback that takes a TelemetryService and a ResultHolder, sends the stored ClientSettings
 * through the service's TelemetryServiceProxy, and then completes the holder with a null result.
 */
package app.telemetry;

import callback.Callback;

import common.ClientSettings;

import result.ResultHolder;

public final class TelemetryCallback implements Callback {
    public final ClientSettings settings;

    public TelemetryCallback(ClientSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void accept(Object client, Object result) {
        TelemetryService service = (TelemetryService) client;
        ResultHolder resultHolder = (ResultHolder) result;
        int version = TelemetryClient.VERSION;
        TelemetryServiceProxy proxy = (TelemetryServiceProxy) service.getService();
        // The holder is completed only after send returns, so if send throws, setResult is never
        // reached.
        proxy.send(settings);
        resultHolder.setResult(null);
    }
}
