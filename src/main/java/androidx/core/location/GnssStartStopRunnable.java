package androidx.core.location;

import java.util.concurrent.Executor;

public final class GnssStartStopRunnable implements Runnable {
    public final int kind;
    public final LocationManagerCompat.PreRGnssStatusTransport transport;
    public final Executor executor;

    public GnssStartStopRunnable(LocationManagerCompat.PreRGnssStatusTransport transport, Executor executor, int kind) {
        this.kind = kind;
        this.transport = transport;
        this.executor = executor;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationManagerCompat.PreRGnssStatusTransport.deliverStarted(this.transport, this.executor);
                return;
            default:
                LocationManagerCompat.PreRGnssStatusTransport.deliverStopped(this.transport, this.executor);
                return;
        }
    }
}
