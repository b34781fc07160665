/*
 * Robolectric tests for the audio, text-to-speech and flashlight commands, driven through AppRule.
 * They read the activity's private mediaPlayer field and CommandManager's static camera field by
 * reflection to check what was created and released.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private AppRule app;

	@Before
	public void start() {
		app = AppRule.start();
	}

	@Test
	public void playAudioToTheEndAndStop() {
		// the shadow player plays any source for 300 ms
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		app.command("playAudio", "/sdcard/ring.mp3");
		// Idling for 400 ms runs past the 300 ms playback, so the completion callback is the last
		// URL loaded.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals("javascript:application.onAudioPlayCompletion();", app.loaded.get(app.loaded.size() - 1));
		// res/loading.png is accepted as a source and leaves mediaPlayer set until stopAudio nulls
		// it; res/none.mp3 instead shows its path in a toast.
		app.command("playAudio", "res/loading.png");
		assertNotNull(ReflectionHelpers.getField(app.activity, "mediaPlayer"));
		app.command("stopAudio", "");
		assertNull(ReflectionHelpers.getField(app.activity, "mediaPlayer"));
		app.command("playAudio", "res/none.mp3");
		assertEquals("res/none.mp3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speakThroughTheTtsEngine() {
		app.command("speed/Play", "你好");
		ShadowActivity main = shadowOf(app.activity);
		ShadowActivity.IntentForResult check = main.getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// The first speak starts the TTS data check, and a cancelled check shows the install hint
		// instead of speaking.
		main.receiveResult(check.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals("请先安装TTS引擎.", ShadowToast.getTextOfLatestToast());
		app.command("speed/Play", "你好");
		check = main.getNextStartedActivityForResult();
		main.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// After a passing check the text is spoken once the engine's init listener reports
		// SUCCESS, and a later speak goes straight to the same engine.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		app.idle();
		assertEquals("你好", shadowOf(tts).getLastSpokenText());
		app.command("speed/Play", "再见");
		assertEquals("再见", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void flashlightOnAndOff() {
		app.command("flashlight", "true");
		// The camera is kept in a static field of CommandManager; turning the light off releases
		// it and clears the field.
		Camera camera = ReflectionHelpers.getStaticField(CommandManager.class, "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		app.command("flashlight", "false");
		assertTrue(shadowOf(camera).isReleased());
		assertNull(ReflectionHelpers.getStaticField(CommandManager.class, "camera"));
	}
}
