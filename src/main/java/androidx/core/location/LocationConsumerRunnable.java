package androidx.core.location;

import android.location.Location;

import androidx.core.util.Consumer;

public final class LocationConsumerRunnable implements Runnable {
    public final int kind;
    public final Consumer consumer;
    public final Location location;

    public LocationConsumerRunnable(Consumer consumer, Location location, int kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.location = location;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationManagerCompat.CancellableLocationListener.acceptLocation(this.consumer, this.location);
                return;
            default:
                LocationManagerCompat.acceptLocation(this.consumer, this.location);
                return;
        }
    }
}
