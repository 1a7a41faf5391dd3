// Stand-in for AndroidX core's LocationManagerCompat (AndroidX is not served by the registries here):
// only the members that the runnables in src/main/java/androidx/core/location call. Each transport
// hands an event to its callback only while it is still registered with the executor it was given.
package androidx.core.location;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;

import androidx.core.util.Consumer;

import java.util.List;
import java.util.concurrent.Executor;

public final class LocationManagerCompat {
    private LocationManagerCompat() {
    }

    public static void acceptLocation(Consumer<Location> consumer, Location location) {
        consumer.accept(location);
    }

    public static final class CancellableLocationListener {
        public static void acceptLocation(Consumer<Location> consumer, Location location) {
            consumer.accept(location);
        }
    }

    /** A callback registered with an executor until unregister(). */
    abstract static class Transport<C> {
        final C callback;
        volatile Executor executor;

        Transport(C callback, Executor executor) {
            this.callback = callback;
            this.executor = executor;
        }

        public void unregister() {
            executor = null;
        }

        boolean registeredWith(Executor e) {
            return e != null && executor == e;
        }
    }

    public static final class GnssMeasurementsTransport extends Transport<GnssMeasurementsEvent.Callback> {
        public GnssMeasurementsTransport(GnssMeasurementsEvent.Callback callback, Executor executor) {
            super(callback, executor);
        }

        /**
         * Unlike AndroidX, whose transports post to their executor, this stub runs the callback at
         * once on the calling thread.
         */
        public static void deliverMeasurements(GnssMeasurementsTransport t, Executor e, GnssMeasurementsEvent event) {
            if (t.registeredWith(e)) t.callback.onGnssMeasurementsReceived(event);
        }

        public static void deliverStatus(GnssMeasurementsTransport t, Executor e, int status) {
            if (t.registeredWith(e)) t.callback.onStatusChanged(status);
        }
    }

    public static final class GpsStatusTransport extends Transport<GnssStatusCompat.Callback> {
        public GpsStatusTransport(GnssStatusCompat.Callback callback, Executor executor) {
            super(callback, executor);
        }

        public static void deliverFirstFix(GpsStatusTransport t, Executor e, int ttffMillis) {
            if (t.registeredWith(e)) t.callback.onFirstFix(ttffMillis);
        }

        public static void deliverSatelliteStatus(GpsStatusTransport t, Executor e, GnssStatusCompat status) {
            if (t.registeredWith(e)) t.callback.onSatelliteStatusChanged(status);
        }
    }

    public static final class PreRGnssStatusTransport extends Transport<GnssStatusCompat.Callback> {
        public PreRGnssStatusTransport(GnssStatusCompat.Callback callback, Executor executor) {
            super(callback, executor);
        }

        public static void deliverStarted(PreRGnssStatusTransport t, Executor e) {
            if (t.registeredWith(e)) t.callback.onStarted();
        }

        public static void deliverFirstFix(PreRGnssStatusTransport t, Executor e, int ttffMillis) {
            if (t.registeredWith(e)) t.callback.onFirstFix(ttffMillis);
        }

        public static void deliverStopped(PreRGnssStatusTransport t, Executor e) {
            if (t.registeredWith(e)) t.callback.onStopped();
        }

        public static void deliverSatelliteStatus(PreRGnssStatusTransport t, Executor e, GnssStatus status) {
            if (t.registeredWith(e)) t.callback.onSatelliteStatusChanged(GnssStatusCompat.wrap(status));
        }
    }

    public static final class LocationListenerTransport extends Transport<LocationListener> {
        public LocationListenerTransport(LocationListener listener, Executor executor) {
            super(listener, executor);
        }

        /**
         * This stub checks only that some executor is set and calls the listener directly.
         * AndroidX posts the event to the executor and drops it if the listener was unregistered
         * in the meantime.
         */
        public static void deliverProviderEnabled(LocationListenerTransport t, String provider) {
            if (t.executor != null) t.callback.onProviderEnabled(provider);
        }

        public static void deliverLocation(LocationListenerTransport t, Location location) {
            if (t.executor != null) t.callback.onLocationChanged(location);
        }

        public static void deliverLocations(LocationListenerTransport t, List<Location> locations) {
            if (t.executor != null) t.callback.onLocationChanged(locations);
        }

        public static void deliverProviderDisabled(LocationListenerTransport t, String provider) {
            if (t.executor != null) t.callback.onProviderDisabled(provider);
        }
    }
}
