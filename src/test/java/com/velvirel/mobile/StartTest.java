/*
 * Checks that a start through AppRule loads the start page, hides the welcome frame, stores a
 * device id, starts the guard service and answers commands, and that a second start reuses the
 * stored device id.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsLoadsStartPageAndAnswers() {
		AppRule app = AppRule.start();
		assertEquals("file:///android_asset/index.html", app.loaded.get(0));
		assertTrue(app.loaded.get(1).startsWith("javascript:var _appnicee=function(){"));
		assertEquals(View.GONE, app.activity.findViewById(R.id.welcomeFrame).getVisibility());
		String deviceId = app.activity.dbManager.readAppData("_sys_deviceId");
		assertTrue(deviceId.length() >= 16);
		assertEquals(deviceId, app.activity.getAppDeviceId());
		// getNextStartedService hands out started services in order, so this fails if any other
		// service was started first.
		assertEquals(MafbGuardService.class.getName(), shadowOf(app.activity).getNextStartedService().getComponent().getClassName());
		// The md5 command returns lowercase hex; "abc" gives the standard MD5 test digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", app.command("md5", "abc"));
	}

	@Test
	public void keepsTheDeviceIdOnTheNextStart() {
		AppRule first = AppRule.start();
		String deviceId = first.activity.getAppDeviceId();
		// Taking the first activity through to destroy means the second start must read the id
		// back from storage.
		first.controller.pause().stop().destroy();
		assertEquals(deviceId, AppRule.start().activity.getAppDeviceId());
	}
}
