package androidx.core.location;

import android.location.Location;

import androidx.core.util.Consumer;

public final class d_2 implements Runnable {
    public final int d;
    public final Consumer e;
    public final Location f;

    public d_2(Consumer consumer, Location location, int i) {
        this.d = i;
        this.e = consumer;
        this.f = location;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                LocationManagerCompat.CancellableLocationListener.b(this.e, this.f);
                return;
            default:
                LocationManagerCompat.a(this.e, this.f);
                return;
        }
    }
}
