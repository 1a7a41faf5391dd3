package androidx.core.location;

import android.location.Location;

import java.util.List;

public final class LocationUpdateRunnable implements Runnable {
    public final int kind;
    public final LocationManagerCompat.LocationListenerTransport transport;
    public final Object update;

    public LocationUpdateRunnable(LocationManagerCompat.LocationListenerTransport transport, Object update, int kind) {
        this.kind = kind;
        this.transport = transport;
        this.update = update;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationManagerCompat.LocationListenerTransport.deliverLocations(this.transport, (List) this.update);
                return;
            default:
                LocationManagerCompat.LocationListenerTransport.deliverLocation(this.transport, (Location) this.update);
                return;
        }
    }
}
