package app.geo;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

import com.prirerex.loc.data.ConfigStore;

import kotlin.Unit;

import kotlin.Result;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import app.spoof.FakeEnvUtils;

import kotlin.ResultKt;

public final class LocationLookup extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object latitude;
    public final GeoSearch geoSearch;
    public final double longitude;
    public final double amapKey;

    public LocationLookup(GeoSearch search, double lat, double lng, Continuation continuation) {
        super(2, continuation);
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
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.latitude;
        String amapKey = ConfigStore.INSTANCE.amapKey(this.geoSearch.appContext);
        // 有高德 key 时先走高德逆地理编码，结果失败或为空再回退到 Nominatim
        if (true ^ StringsKt.isBlank(amapKey)) {
            double[] dArr = FakeEnvUtils.toGcj(this.longitude, this.amapKey);
            Object reverseGeocodeAmap;
            try {
                reverseGeocodeAmap = this.geoSearch.reverseGeocodeAmap(dArr[0], dArr[1], amapKey);
            } catch (Throwable th) {
                reverseGeocodeAmap = ResultKt.createFailure(th);
            }
            String str = (String) (reverseGeocodeAmap instanceof Result.Failure ? null : reverseGeocodeAmap);
            if (str != null) {
                String obj2 = null;
                if (true ^ StringsKt.isBlank(str)) {
                    obj2 = str;
                }
                if (obj2 != null) {
                    return obj2;
                }
            }
        }
        Object reverseGeocodeNominatim;
        try {
            reverseGeocodeNominatim = this.geoSearch.reverseGeocodeNominatim(this.longitude, this.amapKey);
        } catch (Throwable th) {
            reverseGeocodeNominatim = ResultKt.createFailure(th);
        }
        return reverseGeocodeNominatim instanceof Result.Failure ? "" : reverseGeocodeNominatim;
    }
}
