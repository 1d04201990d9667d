/*
 * Resolves the device's rough region, returning an uppercase country code, country name and city.
 * getRegion gets coarse location permission, uses a recent last-known fix from the network or
 * fused provider or else waits for a live update, then reverse-geocodes it. All state sits in
 * fields that are only touched on the main looper, and one call can be pending at a time. Every
 * outcome goes through finish, which ignores any call that is no longer pending, so late timeouts
 * and geocoder replies are harmless.
 */
package com.braviria.rental;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@CapacitorPlugin(
    name = "ProjectDeviceLocation",
    permissions = @Permission(alias = "regionLocation", strings = { android.Manifest.permission.ACCESS_COARSE_LOCATION })
)
public class ProjectDeviceLocationPlugin extends Plugin {

    // The whole request, geocoding included, fails with LOCATION_TIMEOUT after 15 seconds.
    private static final long TIMEOUT_MS = 15_000L;
    // 120 seconds in nanoseconds; older fixes count as stale.
    private static final long RECENT_NS = 120_000_000_000L;
    // Posting through this handler keeps every read and write of the fields below on the main
    // thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Runs the blocking Geocoder lookup on devices older than API 33.
    private final ExecutorService geocoderWorker = Executors.newSingleThreadExecutor();
    private PluginCall pending;
    private LocationManager manager;
    private LocationListener listener;
    private Runnable timeout;
    private Future<?> geocoderTask;
    // Set once a lookup starts, so a second fix cannot start another one.
    private boolean geocoding;

    @PluginMethod
    public void getRegion(PluginCall call) {
        main.post(() -> {
            // A second request is refused without touching the pending one.
            if (pending != null) {
                call.reject("Another location request is active", "LOCATION_UNAVAILABLE");
                return;
            }
            // Set before requesting permission so the permission callback can tell that it belongs
            // to this call.
            pending = call;
            if (getPermissionState("regionLocation") == PermissionState.GRANTED) {
                beginLocation(call);
                return;
            }
            try {
                requestPermissionForAlias("regionLocation", call, "locationPermissionResult");
            } catch (Exception error) {
                finish(call, null, "LOCATION_UNAVAILABLE");
            }
        });
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        main.post(() -> {
            // The request was cancelled or finished while the permission dialog was open.
            if (pending != call) return;
            if (getPermissionState("regionLocation") != PermissionState.GRANTED) {
                finish(call, null, "LOCATION_DENIED");
                return;
            }
            beginLocation(call);
        });
    }

    private void beginLocation(PluginCall call) {
        if (pending != call) return;
        // Without a Geocoder backend no region can be named, so the request fails early.
        if (!Geocoder.isPresent()) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        geocoding = false;
        // The timeout starts before the provider scan; any later finish removes it.
        timeout = () -> finish(call, null, "LOCATION_TIMEOUT");
        main.postDelayed(timeout, TIMEOUT_MS);
        try {
            List<String> providers = new ArrayList<>();
            // Only enabled network and fused providers are kept, which fits the coarse permission.
            for (String provider : manager.getProviders(true))
                if (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.FUSED_PROVIDER.equals(provider))
                    providers.add(provider);
            if (providers.isEmpty()) {
                finish(call, null, "LOCATION_UNAVAILABLE");
                return;
            }
            Location best = null;
            for (String provider : providers) {
                Location candidate = manager.getLastKnownLocation(provider);
                // Keeps the newest usable fix across providers, compared by elapsed-realtime
                // timestamp.
                if (usable(candidate) && (best == null || candidate.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                    best = candidate;
            }
            if (best != null) {
                reverse(call, best);
                return;
            }
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    if (pending == call && usable(location)) reverse(call, location);
                }
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            // Listens on every kept provider; the first usable fix starts reverse, which removes
            // the listener.
            for (String provider : providers)
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException error) {
            // Thrown if permission was revoked between the check and the call.
            finish(call, null, "LOCATION_DENIED");
        } catch (Exception error) {
            finish(call, null, "LOCATION_UNAVAILABLE");
        }
    }

    private boolean usable(Location location) {
        // Fixes without accuracy, or less precise than 20 km, are rejected.
        if (location == null || !location.hasAccuracy() || location.getAccuracy() > 20_000f) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // A fix 150 s old gives an age of 150e9 ns, above 120e9, so it is rejected; a negative age
        // is rejected too.
        return age >= 0 && age <= RECENT_NS
            && Double.isFinite(location.getLatitude())
            && Double.isFinite(location.getLongitude());
    }

    private void stopUpdates() {
        if (manager != null && listener != null)
            try { manager.removeUpdates(listener); } catch (Exception ignored) {}
        listener = null;
    }

    private void reverse(PluginCall call, Location location) {
        if (pending != call || geocoding) return;
        geocoding = true;
        // Live updates stop as soon as one fix is accepted.
        stopUpdates();
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // English locale, so country and city names come back in English.
        Geocoder geocoder = new Geocoder(getContext(), Locale.ENGLISH);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                    // The API 33+ listener may fire off the main thread, so both outcomes are
                    // posted back to it.
                    @Override public void onGeocode(List<Address> addresses) { main.post(() -> resolveAddresses(call, addresses)); }
                    @Override public void onError(String message) { main.post(() -> finish(call, null, "LOCATION_UNAVAILABLE")); }
                });
            } else {
                // The task is kept so finish can interrupt it if the request ends first.
                geocoderTask = geocoderWorker.submit(() -> {
                    try {
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        main.post(() -> resolveAddresses(call, addresses));
                    } catch (Exception error) {
                        main.post(() -> finish(call, null, "LOCATION_UNAVAILABLE"));
                    }
                });
            }
        } catch (Exception error) {
            finish(call, null, "LOCATION_UNAVAILABLE");
        }
    }

    private void resolveAddresses(PluginCall call, List<Address> addresses) {
        if (pending != call) return;
        if (addresses == null || addresses.isEmpty()) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        Address address = addresses.get(0);
        String countryCode = address.getCountryCode();
        // Anything other than a two-letter code counts as no answer.
        if (countryCode == null || !countryCode.matches("[A-Za-z]{2}")) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        String city = address.getLocality();
        // Falls back to the sub-administrative area when the locality is blank.
        if (city == null || city.trim().isEmpty()) city = address.getSubAdminArea();
        JSObject result = new JSObject();
        result.put("countryCode", countryCode.toUpperCase(Locale.ROOT));
        result.put("countryName", address.getCountryName() == null ? "" : address.getCountryName());
        result.put("city", city == null ? "" : city);
        finish(call, result, null);
    }

    private void finish(PluginCall call, JSObject result, String errorCode) {
        // Only the pending call may finish, so each request is resolved or rejected exactly once.
        if (pending != call) return;
        stopUpdates();
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        // Interrupts a running pre-API-33 lookup; its later post is ignored by the pending check.
        if (geocoderTask != null) geocoderTask.cancel(true);
        geocoderTask = null;
        pending = null;
        geocoding = false;
        if (result != null) call.resolve(result);
        else call.reject("Location could not be resolved; choose a country manually", errorCode);
    }

    @PluginMethod
    public void cancelRegion(PluginCall call) {
        main.post(() -> {
            // Rejects any pending request with LOCATION_CANCELLED; the cancel call itself always
            // resolves.
            if (pending != null) finish(pending, null, "LOCATION_CANCELLED");
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Done on the main thread so pending is finished before the worker shuts down.
        main.post(() -> {
            if (pending != null) finish(pending, null, "LOCATION_CANCELLED");
            geocoderWorker.shutdownNow();
        });
        super.handleOnDestroy();
    }
}
