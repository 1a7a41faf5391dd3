package androidx.core.location;

import android.location.Location;

import java.util.List;

public final class i_2 implements Runnable {
    public final int d;
    public final LocationManagerCompat.LocationListenerTransport e;
    public final Object f;

    public i_2(LocationManagerCompat.LocationListenerTransport locationListenerTransport, Object obj, int i) {
        this.d = i;
        this.e = locationListenerTransport;
        this.f = obj;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                LocationManagerCompat.LocationListenerTransport.d(this.e, (List) this.f);
                return;
            default:
                LocationManagerCompat.LocationListenerTransport.c(this.e, (Location) this.f);
                return;
        }
    }
}
