package androidx.core.location;

public final class ProviderRunnable implements Runnable {
    public final int kind;
    public final LocationManagerCompat.LocationListenerTransport transport;
    public final String provider;

    public ProviderRunnable(LocationManagerCompat.LocationListenerTransport transport, String provider, int kind) {
        this.kind = kind;
        this.transport = transport;
        this.provider = provider;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationManagerCompat.LocationListenerTransport.deliverProviderEnabled(this.transport, this.provider);
                return;
            default:
                LocationManagerCompat.LocationListenerTransport.deliverProviderDisabled(this.transport, this.provider);
                return;
        }
    }
}
