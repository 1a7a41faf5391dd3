/*
 * Holds default per-package profiles as a JSON string, each setting mode to wgs.
 */
package com.prirerex.loc.data;

public final class LocationConfigKt {
    public static final String DEFAULT_PROFILES = "{\"com.baidu.BaiduMap\":{\"mode\":\"wgs\"},\"com.tencent.mm\":{\"mode\":\"wgs\"},\"com.sankuai.meituan\":{\"mode\":\"wgs\"}}";
}
