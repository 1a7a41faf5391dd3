package androidx.core.location;

import java.util.concurrent.Executor;

public final class l_2 implements Runnable {
    public final int d;
    public final LocationManagerCompat.PreRGnssStatusTransport e;
    public final Executor f;

    public l_2(LocationManagerCompat.PreRGnssStatusTransport preRGnssStatusTransport, Executor executor, int i) {
        this.d = i;
        this.e = preRGnssStatusTransport;
        this.f = executor;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                LocationManagerCompat.PreRGnssStatusTransport.a(this.e, this.f);
                return;
            default:
                LocationManagerCompat.PreRGnssStatusTransport.c(this.e, this.f);
                return;
        }
    }
}
