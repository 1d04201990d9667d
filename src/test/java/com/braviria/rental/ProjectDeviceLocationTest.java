/*
 * Exercises the location plugin's getRegion against Robolectric's location manager, its permission
 * requests, the main looper and a shadowed geocoder. getRegion asks for coarse location when it is
 * not granted. It then uses a recent last known fix or listens for a live one, geocodes it, and
 * resolves with an upper-cased country code, the country name, and a city taken from the locality
 * or, when that is blank, the sub-admin area. Failures reject with LOCATION_DENIED,
 * LOCATION_UNAVAILABLE, LOCATION_TIMEOUT or LOCATION_CANCELLED, and the tests check that the
 * update listener is gone once a request settles.
 */
package com.braviria.rental;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static com.braviria.rental.WebLayer.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.getcapacitor.JSObject;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProjectDeviceLocationTest.SharedGeocoder.class)
public class ProjectDeviceLocationTest {
    /**
     * Robolectric's geocoder keeps its addresses per instance, and the plugin makes a new one for
     * each lookup, so the addresses here are served to every instance.
     */
    @Implements(Geocoder.class)
    public static class SharedGeocoder {
        /**
         * These are static so that every Geocoder the plugin creates sees the same answer, and
         * setUp resets both before each test.
         */
        static boolean present;
        static List<Address> addresses;

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
            // Only the listener form of getFromLocation is shadowed. It answers at once with at
            // most maxResults addresses.
            listener.onGeocode(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }

    private WebLayer web;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        SharedGeocoder.present = true;
        SharedGeocoder.addresses = List.of(address("de", "Germany", "Berlin", "Berlin"));
        // Moves elapsed realtime forward ten minutes so that fix() can subtract ages of up to 150
        // seconds without going below zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        web = new WebLayer();
        locations = shadowOf((LocationManager) web.activity.getSystemService(Context.LOCATION_SERVICE));
        // GPS and network start enabled and fused starts disabled. Individual tests switch
        // providers to change what the plugin can use.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
    }

    private static Address address(String code, String country, String locality, String subAdminArea) {
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode(code);
        address.setCountryName(country);
        address.setLocality(locality);
        address.setSubAdminArea(subAdminArea);
        return address;
    }

    /**
     * Wall time is always now, so the fix's age is carried by elapsed realtime. For ageSeconds 60,
     * that is 60,000,000,000 ns before the current clock, which is how staleness is judged.
     */
    private static Location fix(String provider, float accuracy, long ageSeconds) {
        Location location = new Location(provider);
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L);
        return location;
    }

    private void grant() {
        shadowOf(web.activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
    }

    private String getRegion() {
        return web.send("ProjectDeviceLocation", "getRegion", new JSObject());
    }

    /**
     * Waits for the callback, fails if it succeeded, and returns the error code.
     */
    private String error(String callbackId) throws Exception {
        JSObject result = web.result(callbackId);
        assertFalse(result.toString(), result.getBoolean("success"));
        return result.getJSObject("error").getString("code");
    }

    private void awaitListening() throws Exception {
        // Polls until the plugin has registered a location update listener; only then can a
        // simulated fix reach it.
        web.await(() -> locations.getLocationUpdateListeners().isEmpty() ? null : true);
    }

    /**
     * Waits for the activity's permission request and checks that only coarse location is asked
     * for. When granting, it grants in the shadow application first, then delivers the result to
     * the activity as the system would.
     */
    private void answerPermission(int grant) throws Exception {
        PermissionsRequest request = web.await(() -> shadowOf(web.activity).getLastRequestedPermission());
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        if (grant == PackageManager.PERMISSION_GRANTED) grant();
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    }

    @Test
    public void getRegionAsksPermissionAndGeocodesALiveFix() throws Exception {
        String callback = getRegion();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        awaitListening();
        // A network fix with 1500 m accuracy and age 0 is accepted as live, and the listener must
        // be removed afterwards.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1500, 0));
        JSObject region = web.result(callback).getJSObject("data");
        // The geocoder's lower-case "de" comes back upper-cased.
        assertEquals("DE", region.getString("countryCode"));
        assertEquals("Germany", region.getString("countryName"));
        assertEquals("Berlin", region.getString("city"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getRegionUsesARecentLastKnownFixAndTheSubAdminArea() throws Exception {
        grant();
        // The locality is blank, so the city falls back to the sub-admin area. The 60-second-old
        // network fix with 3000 m accuracy is accepted without listening.
        SharedGeocoder.addresses = List.of(address("at", "Austria", " ", "Bezirk Zell am See"));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3000, 60));
        JSObject region = web.result(getRegion()).getJSObject("data");
        assertEquals("AT", region.getString("countryCode"));
        assertEquals("Bezirk Zell am See", region.getString("city"));
    }

    @Test
    public void cancelRegionRejectsThePendingRequestAfterASecondIsRefused() throws Exception {
        grant();
        String pending = getRegion();
        awaitListening();
        // While the first request listens, a second getRegion is rejected as unavailable instead
        // of waiting. cancelRegion then rejects the first as cancelled and removes its listener.
        assertEquals("LOCATION_UNAVAILABLE", error(getRegion()));
        assertTrue(web.call("ProjectDeviceLocation", "cancelRegion", new JSObject()).getBoolean("success"));
        assertEquals("LOCATION_CANCELLED", error(pending));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedPermissionRejectsAsDenied() throws Exception {
        String callback = getRegion();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("LOCATION_DENIED", error(callback));
    }

    @Test
    public void noProviderNoGeocoderOrNoAddressIsUnavailable() throws Exception {
        grant();
        // With only GPS enabled, getRegion rejects as unavailable.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("LOCATION_UNAVAILABLE", error(getRegion()));
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(LocationManager.FUSED_PROVIDER, 100, 0));
        // A fused fix now exists, but the country code is a whole name rather than a short code
        // like "de", so the address is refused. With no geocoder present, the result is the same.
        SharedGeocoder.addresses = List.of(address("Deutschland", "Germany", "Berlin", null));
        assertEquals("LOCATION_UNAVAILABLE", error(getRegion()));
        SharedGeocoder.present = false;
        assertEquals("LOCATION_UNAVAILABLE", error(getRegion()));
    }

    @Test
    public void staleOrCoarseLastKnownFixIsNotUsedAndNoFixTimesOut() throws Exception {
        grant();
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        // The network fix is 150 seconds old and the fused fix has 25,000 m accuracy. Neither is
        // used, so the plugin listens for a live fix that never comes.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 100, 150));
        locations.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(LocationManager.FUSED_PROVIDER, 25_000, 0));
        String callback = getRegion();
        awaitListening();
        // Nothing is sent to the page after 14 seconds of idle time, and the timeout arrives
        // within the next second, which places the limit above 14 and at most 15 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(shadowOf(web.bridge.getWebView()).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("LOCATION_TIMEOUT", error(callback));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
