/*
 * Resolves a latitude/longitude pair into an address string as a coroutine body. When ConfigStore
 * gives a non-blank Amap key, the coordinates go through FakeEnvUtils.toGcj into
 * reverseGeocodeAmap, and a non-blank answer is returned at once. Otherwise, including when that
 * call throws, the original coordinates go to reverseGeocodeNominatim. The create method copies
 * the captured search and coordinates into a fresh instance, and invoke runs that instance
 * immediately.
 */
package app.geo;

import kotlin.text.StringsKt;

import com.prirerex.loc.data.ConfigStore;

import kotlin.Unit;

import kotlin.Result;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import app.spoof.FakeEnvUtils;

import kotlin.ResultKt;

public final class LocationLookup extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final GeoSearch geoSearch;
    public final double lat;
    public final double lon;

    public LocationLookup(GeoSearch search, double lat, double lon, Continuation continuation) {
        super(2, continuation);
        geoSearch = search;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        LocationLookup lookup = new LocationLookup(this.geoSearch, this.lat, this.lon, continuation);
        lookup.scope = obj;
        return lookup;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((LocationLookup) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String amapKey = ConfigStore.INSTANCE.amapKey(this.geoSearch.appContext);
        // 有高德 key 时先走高德逆地理编码，结果失败或为空再回退到 Nominatim
        if (!StringsKt.isBlank(amapKey)) {
            // Only the Amap request gets the converted coordinates, read back as gcj[0] then
            // gcj[1]; Nominatim later receives the raw lat and lon.
            double[] gcj = FakeEnvUtils.toGcj(this.lat, this.lon);
            Object reverseGeocodeAmap;
            try {
                reverseGeocodeAmap = this.geoSearch.reverseGeocodeAmap(gcj[0], gcj[1], amapKey);
            } catch (Throwable th) {
                // Wrapping the Throwable as a failure turns an Amap error into the same fallback
                // path as a blank result.
                reverseGeocodeAmap = ResultKt.createFailure(th);
            }
            String str = (String) (reverseGeocodeAmap instanceof Result.Failure ? null : reverseGeocodeAmap);
            if (str != null && !StringsKt.isBlank(str)) {
                return str;
            }
        }
        Object reverseGeocodeNominatim;
        try {
            reverseGeocodeNominatim = this.geoSearch.reverseGeocodeNominatim(this.lat, this.lon);
        } catch (Throwable th) {
            reverseGeocodeNominatim = ResultKt.createFailure(th);
        }
        // A Nominatim error yields an empty string, so callers get a value instead of an
        // exception.
        return reverseGeocodeNominatim instanceof Result.Failure ? "" : reverseGeocodeNominatim;
    }
}
