package androidx.core.location;

import java.util.concurrent.Executor;

public final class f_2 implements Runnable {
    public final int d;
    public final Object g;
    public final Executor e;
    public final int f;

    public f_2(Object obj, Executor executor, int i, int i2) {
        this.d = i2;
        this.g = obj;
        this.e = executor;
        this.f = i;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                LocationManagerCompat.GnssMeasurementsTransport.b((LocationManagerCompat.GnssMeasurementsTransport) this.g, this.e, this.f);
                return;
            case 1:
                LocationManagerCompat.GpsStatusTransport.c((LocationManagerCompat.GpsStatusTransport) this.g, this.e, this.f);
                return;
            default:
                LocationManagerCompat.PreRGnssStatusTransport.b((LocationManagerCompat.PreRGnssStatusTransport) this.g, this.e, this.f);
                return;
        }
    }
}
