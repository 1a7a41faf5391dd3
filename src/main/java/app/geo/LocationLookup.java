package app.geo;

import E.q_2;

import F.CoroutineScope;

import com.prirerex.loc.data.ConfigStore;

import n.Unit;

import n.d_2;

import p.Continuation;

import q.CoroutineSingletons;

import r.SuspendLambda;

import y.Function2;

import app.spoof.FakeEnvUtils;

public final class LocationLookup extends SuspendLambda implements Function2 {
    public Object latitude;
    public final GeoSearch geoSearch;
    public final double longitude;
    public final double amapKey;

    public LocationLookup(GeoSearch search, double lat, double lng, Continuation continuation) {
        super(continuation);
        geoSearch = search;
        this.longitude = lat;
        this.amapKey = lng;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        LocationLookup LocationLookup = new LocationLookup(this.geoSearch, this.longitude, this.amapKey, continuation);
        LocationLookup.latitude = obj;
        return LocationLookup;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((LocationLookup) create((CoroutineScope) obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        FakeEnvUtils.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.latitude;
        String amapKey = ConfigStore.INSTANCE.amapKey(this.geoSearch.appContext);
        // 有高德 key 时先走高德逆地理编码，结果失败或为空再回退到 Nominatim
        if (true ^ q_2.W(amapKey)) {
            double[] dArr = FakeEnvUtils.convertCoords(this.longitude, this.amapKey);
            Object reverseGeocodeAmap;
            try {
                reverseGeocodeAmap = GeoSearch.reverseGeocodeAmap(this.geoSearch, dArr[0], dArr[1], amapKey);
            } catch (Throwable th) {
                reverseGeocodeAmap = FakeEnvUtils.createFailure(th);
            }
            String str = (String) (reverseGeocodeAmap instanceof d_2 ? null : reverseGeocodeAmap);
            if (str != null) {
                String obj2 = null;
                if (true ^ q_2.W(str)) {
                    obj2 = str;
                }
                if (obj2 != null) {
                    return obj2;
                }
            }
        }
        Object reverseGeocodeNominatim;
        try {
            reverseGeocodeNominatim = GeoSearch.reverseGeocodeNominatim(this.geoSearch, this.longitude, this.amapKey);
        } catch (Throwable th) {
            reverseGeocodeNominatim = FakeEnvUtils.createFailure(th);
        }
        return reverseGeocodeNominatim instanceof d_2 ? "" : reverseGeocodeNominatim;
    }
}
