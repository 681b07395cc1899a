/*
 * Features that the telemetry service offers: client telemetry, version 1.
 */
package app.telemetry;

import com.google.android.gms.common.Feature;

public final class Features {
    public static final Feature TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL = {TELEMETRY};
}
