/*
 * Shifts longitude/latitude into the offset coordinate system used by maps in China (GCJ-02) and
 * returns points outside China unchanged. isInChina decides with hand-drawn rectangles: a coarse
 * outer box, six regions that count as inside, and six carved-out boxes. transform then computes
 * latitude and longitude offsets with the two polynomial-plus-sine series. It scales them from arc
 * length to degrees on the ellipsoid given by semiMajorAxis and eccentricitySq.
 */
package com.fw.gps.util;

public class CoordTransform {


    static double pi = 3.14159265358979324;

    /// <summary>
    /// 长半轴
    /// </summary>
    static double semiMajorAxis = 6378245;

    /// <summary>
    /// 偏心率平方
    /// </summary>
    static double eccentricitySq = 0.00669342162296594323;

    //以下为粗略画的中国国土的经纬度范围
    private static Bounds[] chinaBounds = {
            new Bounds(49.2204, 79.4462, 42.8899, 96.33),
            new Bounds(54.1415, 109.6872, 39.3742, 135.0002),
            new Bounds(42.8899, 73.1246, 29.5297, 124.143255),
            new Bounds(29.5297, 82.9684, 26.7186, 97.0352),
            new Bounds(29.5297, 97.0253, 20.414096, 124.367395),
            new Bounds(20.414096, 107.975793, 17.871542, 111.744104)
    };

    // 以下为粗略画的跳出中国范围的经纬度
    private static Bounds[] excludedBounds = {
            new Bounds(25.398623, 119.921265, 21.785006, 122.497559),
            new Bounds(22.284000, 101.865200, 20.098800, 106.665000),
            new Bounds(21.542200, 106.452500, 20.487800, 108.051000),
            new Bounds(55.817500, 109.032300, 50.325700, 119.127000),
            new Bounds(55.817500, 127.456800, 49.557400, 137.022700),
            new Bounds(44.892200, 131.266200, 42.569200, 137.022700)
    };

    /**
     * 当前经纬度是否在中国内
     */
    public static boolean isInChina(double lng, double lat) {
        // Quick rejection: anything outside the overall box is false without checking the regions.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return false;
        }
        // The first region containing the point decides, and it counts only if no excluded box
        // also contains the point. Example: 116.4, 39.9 falls in the second region and in no
        // excluded box, so the result is true.
        for (int i = 0; i < chinaBounds.length; i++) {
            if (containsPoint(chinaBounds[i], lng, lat)) {
                for (int j = 0; j < excludedBounds.length; j++) {
                    if (containsPoint(excludedBounds[j], lng, lat)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * 转换纬度
     */
    private static double transformLatitude(double x, double y) {
        double result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        result += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return result;
    }

    /**
     * 转换经度
     */
    private static double transformLongitude(double x, double y) {
        double result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        result += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return result;
    }

    /**
     * 获得火星坐标
     */
    public static double[] transform(double lng, double lat) {
        if (!isInChina(lng, lat)) {
            return new double[]{lng, lat};
        }
        // Both series take offsets from 105°E, 35°N, with the longitude offset passed first in
        // both calls.
        double dlat = transformLatitude(lng - 105.0, lat - 35.0);
        double dlng = transformLongitude(lng - 105.0, lat - 35.0);
        // magic is 1 − e²·sin²φ. The latitude offset is divided by the meridian radius
        // a(1−e²)/magic^1.5 and the longitude offset by the parallel radius a·cosφ/√magic, and
        // each is turned into degrees through the 180/π factor.
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - eccentricitySq * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dlat = (dlat * 180.0) / ((semiMajorAxis * (1 - eccentricitySq)) / (magic * sqrtMagic) * pi);
        dlng = (dlng * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
        double mglat = lat + dlat;
        double mglng = lng + dlng;
        // The result order is {longitude, latitude}, the same as the arguments.
        return new double[]{mglng, mglat};
    }

    /**
     * 点是否在范围内
     */
    private static boolean containsPoint(Bounds bounds, double lng, double lat) {
        // Edges are inclusive, so a point exactly on a boundary counts as inside.
        return (bounds.minLng <= lng && bounds.maxLng >= lng && bounds.maxLat >= lat && bounds.minLat <= lat);
    }

}
