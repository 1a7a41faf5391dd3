package androidx.core.location;

import java.util.concurrent.Executor;

public final class GnssIntRunnable implements Runnable {
    public final int kind;
    public final Object transport;
    public final Executor executor;
    public final int value;

    public GnssIntRunnable(Object transport, Executor executor, int value, int kind) {
        this.kind = kind;
        this.transport = transport;
        this.executor = executor;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationManagerCompat.GnssMeasurementsTransport.deliverStatus((LocationManagerCompat.GnssMeasurementsTransport) this.transport, this.executor, this.value);
                return;
            case 1:
                LocationManagerCompat.GpsStatusTransport.deliverFirstFix((LocationManagerCompat.GpsStatusTransport) this.transport, this.executor, this.value);
                return;
            default:
                LocationManagerCompat.PreRGnssStatusTransport.deliverFirstFix((LocationManagerCompat.PreRGnssStatusTransport) this.transport, this.executor, this.value);
                return;
        }
    }
}
