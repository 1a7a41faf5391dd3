package androidx.core.location;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;

import java.util.concurrent.Executor;

public final class e implements Runnable {
    public final int d;
    public final Object f;
    public final Executor e;
    public final Object g;

    public e(Object obj, Executor executor, Object obj2, int i) {
        this.d = i;
        this.f = obj;
        this.e = executor;
        this.g = obj2;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                LocationManagerCompat.GnssMeasurementsTransport.a((LocationManagerCompat.GnssMeasurementsTransport) this.f, this.e, (GnssMeasurementsEvent) this.g);
                return;
            case 1:
                LocationManagerCompat.GpsStatusTransport.d((LocationManagerCompat.GpsStatusTransport) this.f, this.e, (GnssStatusCompat) this.g);
                return;
            default:
                LocationManagerCompat.PreRGnssStatusTransport.d((LocationManagerCompat.PreRGnssStatusTransport) this.f, this.e, (GnssStatus) this.g);
                return;
        }
    }
}
