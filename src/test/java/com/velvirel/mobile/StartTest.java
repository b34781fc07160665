package com.velvirel.mobile;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsLoadsStartPageAndAnswers() {
		AppRule app = AppRule.start();
		assertEquals(View.GONE, app.activity.findViewById(R.id.welcomeFrame).getVisibility());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", app.command("md5", "abc"));
	}
}
