package androidx.core.location;

public final class h_2 implements Runnable {
    public final int d;
    public final LocationManagerCompat.LocationListenerTransport e;
    public final String f;

    public h_2(LocationManagerCompat.LocationListenerTransport locationListenerTransport, String str, int i) {
        this.d = i;
        this.e = locationListenerTransport;
        this.f = str;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                LocationManagerCompat.LocationListenerTransport.a(this.e, this.f);
                return;
            default:
                LocationManagerCompat.LocationListenerTransport.e(this.e, this.f);
                return;
        }
    }
}
