package androidx.core.location;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;

import java.util.concurrent.Executor;

public final class GnssEventRunnable implements Runnable {
    public final int kind;
    public final Object transport;
    public final Executor executor;
    public final Object event;

    public GnssEventRunnable(Object transport, Executor executor, Object event, int kind) {
        this.kind = kind;
        this.transport = transport;
        this.executor = executor;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationManagerCompat.GnssMeasurementsTransport.deliverMeasurements((LocationManagerCompat.GnssMeasurementsTransport) this.transport, this.executor, (GnssMeasurementsEvent) this.event);
                return;
            case 1:
                LocationManagerCompat.GpsStatusTransport.deliverSatelliteStatus((LocationManagerCompat.GpsStatusTransport) this.transport, this.executor, (GnssStatusCompat) this.event);
                return;
            default:
                LocationManagerCompat.PreRGnssStatusTransport.deliverSatelliteStatus((LocationManagerCompat.PreRGnssStatusTransport) this.transport, this.executor, (GnssStatus) this.event);
                return;
        }
    }
}
