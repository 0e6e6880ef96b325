/*
 * Checks that a location fix and its geocoded city and district end up on the application object,
 * both through the locator service and through the helper that reports to a Handler. Each test
 * first stubs the device with device(), then starts the service or calls the helper's start(),
 * then idles the main looper so the posted work and handler messages have run before the asserts.
 */
package com.melvetro.huangqiu.dawm.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

	private DawmApplication app;

	@Before
	public void setUp() {
		// The results are read back from this same instance; fine and coarse location are granted
		// before each test so the locating code has its permissions.
		app = DawmApplication.getInstance();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Puts the device at a fix (none where latitude is null) and its client's geocoder on an address. */
	private void device(Double latitude, double longitude, Object owner, String city, String district) {
		// A null latitude leaves location null, which clears the last known network fix; longitude
		// is then ignored.
		Location location = null;
		if (latitude != null) {
			location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
		}
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setSubLocality(district);
		// Reaches the geocoder by reflection through the owner's locationClient field, so the
		// owner must already be built with that field set; the shadow geocoder then returns this
		// one-address list for reverse lookups.
		Object client = ReflectionHelpers.getField(owner, "locationClient");
		Geocoder geocoder = ReflectionHelpers.getField(client, "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(address));
	}

	@Test
	public void locatorServiceStoresTheFixAndItsAddress() {
		ServiceController<LocatorService> controller = Robolectric.buildService(LocatorService.class).create();
		device(30.25, 120.16, controller.get(), "杭州市", "西湖区");
		// The fix and address are stubbed before startCommand so the service finds them when it
		// runs.
		controller.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(30.25, app.getLatitude(), 1e-9);
		assertEquals(120.16, app.getLongitude(), 1e-9);
		assertEquals("杭州市", app.getCity());
		assertEquals("西湖区", app.getDistrict());
	}

	@Test
	public void locationHelperReportsEachFixAndKeepsTheCityWithoutOne() {
		final List<Message> messages = new ArrayList<Message>();
		LocationHelper helper = new LocationHelper(app, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message so that what and data stay readable after dispatch has
				// returned.
				messages.add(Message.obtain(msg));
			}
		});
		device(31.23, 121.47, helper, "上海市", "黄浦区");
		helper.start();
		shadowOf(Looper.getMainLooper()).idle();
		// A second round with no fix and no address: the helper now sends what 1 instead of 0, and
		// the application keeps the first round's position, city and district.
		device(null, 0, helper, null, null);
		helper.start();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, messages.size());
		assertEquals(0, messages.get(0).what);
		assertEquals(31.23, messages.get(0).getData().getDouble("latiude"), 1e-9);
		assertEquals(121.47, messages.get(0).getData().getDouble("longitude"), 1e-9);
		assertEquals(1, messages.get(1).what);
		assertEquals(31.23, app.getLatitude(), 1e-9);
		assertEquals("上海市", app.getCity());
		assertEquals("黄浦区", app.getDistrict());
	}
}
