/*
 * Robolectric tests of DeviceUtils: a device id that is stored under jjdata.device.id and takes
 * either a random or a hashed form, and carrier names chosen by the IMSI prefix.
 */
package cn.jj.analytics.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void deviceIdIsKeptAndTakesTheHashedOrRandomForm() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("jjdata", Context.MODE_PRIVATE);

        // Neither IMEI nor MAC can be read: a random id, kept for later calls.
        String random = DeviceUtils.getDeviceId(app);
        // The 36 characters after the prefix match the length and character set of a UUID string.
        assertTrue(random, random.matches("JA_AND_SDK[0-9a-f-]{36}"));
        assertEquals(random, prefs.getString("jjdata.device.id", null));
        // The second call returns the stored id rather than making a new random one.
        assertEquals(random, DeviceUtils.getDeviceId(app));

        // Clearing the preferences forces the next call to compute the id again instead of
        // returning the stored value.
        prefs.edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        String hashed = DeviceUtils.getDeviceId(app);
        // A readable MAC address gives the prefix followed by 64 lowercase hex digits instead of
        // the random form.
        assertTrue(hashed, hashed.matches("JA_AND[0-9a-f]{64}"));

        // The MAC's letter case does not change the id.
        prefs.edit().clear().commit();
        shadowOf(wifi.getConnectionInfo()).setMacAddress("AA:BB:CC:DD:EE:FF");
        // The preferences were cleared just before, so this is a fresh computation, and it still
        // matches the id from the lower-case address.
        assertEquals(hashed, DeviceUtils.getDeviceId(app));
    }

    @Test
    public void carrierNameFollowsTheImsiPrefix() {
        assertEquals("中国移动", DeviceUtils.getCarrierName("460001234567890"));
        assertEquals("中国联通", DeviceUtils.getCarrierName("460091234567890"));
        assertEquals("中国电信", DeviceUtils.getCarrierName("460111234567890"));
        assertEquals("其他", DeviceUtils.getCarrierName("310260123456789"));
        // A null IMSI falls back to 其他 instead of throwing.
        assertEquals("其他", DeviceUtils.getCarrierName(null));
    }
}
