// Stand-in for AndroidX core's GnssStatusCompat (AndroidX is not served by the registries here):
// a platform GnssStatus and the callback that the transports of LocationManagerCompat call.
package androidx.core.location;

import android.location.GnssStatus;

/**
 * Unlike AndroidX, this stub holds the status but has no satellite accessors.
 */
public final class GnssStatusCompat {
    final GnssStatus status;

    private GnssStatusCompat(GnssStatus status) {
        this.status = status;
    }

    public static GnssStatusCompat wrap(GnssStatus status) {
        return new GnssStatusCompat(status);
    }

    public abstract static class Callback {
        public void onStarted() {
        }

        public void onStopped() {
        }

        public void onFirstFix(int ttffMillis) {
        }

        public void onSatelliteStatusChanged(GnssStatusCompat status) {
        }
    }
}
