/*
 * Reports whether the GPS location provider is enabled, as code 300 when it is on and 301 when it
 * is off. run publishes a progress message and asks LocationManager through the diagnostic's
 * context. getErrorDescription returns null for success and the generic unknown-error text for any
 * code it does not know.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.location.LocationManager;

import com.brinorio.android.R;

public class GpsDiagnostic extends Diagnostic {

    private static final int SUCCESS = 300;
    private static final int ERROR_GPS_DISABLED = 301;

    public GpsDiagnostic() {
        super("GpsDiagnostic");
    }

    @Override
    public DiagnosticsResult run() {
        publishProgress(R.string.diagnostics_gps_testing);

        DiagnosticsResult result;

        if (isGpsEnabled()) {
            result = new DiagnosticsResult(this, SUCCESS);
        } else {
            result = new DiagnosticsResult(this, ERROR_GPS_DISABLED);
        }

        return result;
    }

    @Override
    public String getErrorDescription(Context context, int errorCode,
            Object... args) {
        String errMsg;

        switch (errorCode) {
        case ERROR_GPS_DISABLED:
            errMsg = context.getString(R.string.diagnostics_gps_disabled);
            break;
        case SUCCESS:
            errMsg = null;
            break;
        default:
            errMsg = context.getString(R.string.diagnostics_unknown_error);
            break;
        }
        return errMsg;
    }

    private boolean isGpsEnabled() {
        LocationManager locManager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on does not make this
        // pass.
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
