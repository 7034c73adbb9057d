package com.mellator;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.ILocationSourceDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play services' map, the host's part: the phone's app that draws Google's maps. Installed as
 * the maps library's creator, it hands each MapView a map that draws nothing and keeps what the app
 * asks of it: the markers (title, position, icon), my-location, the location source and the position
 * that source pushes, and the camera's last target and zoom. Only the calls the app makes are answered.
 */
public final class FakeMap implements InvocationHandler {

    /** A marker on the map; its icon is "resource <id>" or "hue <hue>". */
    public static final class Marker {
        public final String title;
        public final LatLng position;
        public final String icon;

        Marker(MarkerOptions options) {
            title = options.getTitle();
            position = options.getPosition();
            icon = (String) ObjectWrapper.unwrap(options.getIcon().zzb());
        }
    }

    /** The map that a MapView was handed last. */
    public static FakeMap current;

    /** The markers on the map: removed and cleared ones are gone. */
    public final List<Marker> markers = new ArrayList<>();
    public boolean myLocationEnabled;
    /** The last position that the app's location source pushed. */
    public Location myLocation;
    public CameraPosition camera;
    private ILocationSourceDelegate locationSource;

    /** Makes the maps library find Play services: its creator hands out these maps. */
    public static void install() {
        try {
            Field creator = com.google.android.gms.maps.internal.zzbz.class.getDeclaredField("zzcl");
            creator.setAccessible(true);
            creator.set(null, proxy(com.google.android.gms.maps.internal.zze.class, (p, method, args) -> {
                switch (method.getName()) {
                    case "zza": // the MapView's delegate
                        return args[1] instanceof GoogleMapOptions ? mapView((Context) ObjectWrapper.unwrap((IObjectWrapper) args[0])) : null;
                    case "zze": // CameraUpdateFactory's delegate: newLatLngZoom
                        return proxy(ICameraUpdateFactoryDelegate.class, (p2, m, a) ->
                                ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) a[0], (Float) a[1])));
                    case "zzf": // BitmapDescriptorFactory's delegate: fromResource and defaultMarker(hue)
                        return proxy(com.google.android.gms.internal.maps.zze.class, (p2, m, a) ->
                                ObjectWrapper.wrap((a[0] instanceof Integer ? "resource " : "hue ") + a[0]));
                    default:
                        return null;
                }
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static IMapViewDelegate mapView(Context context) {
        return proxy(IMapViewDelegate.class, (p, method, args) -> {
            switch (method.getName()) {
                case "getView":
                    return ObjectWrapper.wrap(new View(context));
                case "getMapAsync": {
                    current = new FakeMap();
                    IGoogleMapDelegate map = proxy(IGoogleMapDelegate.class, current);
                    com.google.android.gms.maps.internal.zzap callback = (com.google.android.gms.maps.internal.zzap) args[0];
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            callback.zza(map);
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                }
                default:
                    return null;
            }
        });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "addMarker": {
                Marker marker = new Marker((MarkerOptions) args[0]);
                markers.add(marker);
                return proxy(com.google.android.gms.internal.maps.zzt.class, (p, m, a) -> {
                    switch (m.getName()) {
                        case "remove":
                            markers.remove(marker);
                            return null;
                        case "getPosition":
                            return marker.position;
                        default:
                            return null;
                    }
                });
            }
            case "clear":
                markers.clear();
                return null;
            case "setMyLocationEnabled":
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "getMyLocation":
                return myLocation;
            case "setLocationSource":
                if (locationSource != null) {
                    locationSource.deactivate();
                }
                locationSource = (ILocationSourceDelegate) args[0];
                if (locationSource != null) {
                    locationSource.activate(proxy(com.google.android.gms.maps.internal.zzah.class, (p, m, a) -> myLocation = (Location) a[0]));
                }
                return null;
            case "animateCamera":
                camera = (CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return null;
            default:
                return null;
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
