/*
 * Drives NoiseReader through Robolectric lifecycle steps and clicks, and checks the recorder
 * settings, the start and stop toggle, the wake lock, the reading text, the needle angle, the help
 * menu and the Back key that opens More. It also checks recovery when the recording file fills up
 * or the mic is busy. The field initializers build a fresh, fully set-up activity for each test.
 * ShadowMic replaces MediaRecorder in every test through @Config, and its static fields are shared
 * between tests, so a test that changes them must set or restore them itself.
 */
package org.tortebex.noisereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import org.tortebex.more.More;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoiseReaderTest.ShadowMic.class)
public class NoiseReaderTest
{

	/**
	 * Test only: the mic is a device, so this feeds the amplitude that Robolectric's recorder
	 * never gives, and fails to start while busy and to stop unless recording, as a phone does.
	 */
	@Implements(MediaRecorder.class)
	public static class ShadowMic extends ShadowMediaRecorder {
		/**
		 * Static, so the value carries over from one test to the next; each measuring call sets it
		 * before it runs looper tasks.
		 */
		static volatile int amplitude = 0;
		/**
		 * While true, start throws; the one test that sets it clears it in a finally block, so
		 * that later tests can start recording during setup.
		 */
		static boolean busy = false;

		@Implementation
		protected int getMaxAmplitude() {
			return amplitude;
		}

		@Implementation
		protected void start() {
			if (busy) {
				throw new RuntimeException("start failed");
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			// Stopping a recorder that is not recording throws, so a test fails if the activity
			// stops a recorder twice or stops one that never started.
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException();
			}
			super.stop();
		}
	}

	/**
	 * JUnit makes a new test instance for each test, so setup() runs create, start and resume
	 * again, and recording is already under way when a test body begins.
	 */
	private ActivityController<NoiseReader> controller = Robolectric.buildActivity(NoiseReader.class).setup();
	private NoiseReader activity = controller.get();
	private Button button = activity.findViewById(R.id.nReadButton);
	private TextView reading = activity.findViewById(R.id.nReadTextField);
	private ImageView needle = activity.findViewById(R.id.nReadArrow);

	private ShadowMediaRecorder recorder() {
		// Reads the private recorder by reflection on every call, because the activity swaps in a
		// new recorder on restart and on a full file; tests compare instances with assertNotSame.
		return Shadow.extract(ReflectionHelpers.getField(activity, "mrecorder"));
	}

	/* Runs the needle's animation chain until the reading shows the given dB, and returns the
	 * angle that the needle then turns to. */
	private float measureUntil(int amplitude, String db) throws InterruptedException {
		ShadowMic.amplitude = amplitude;
		// Runs one main-looper task at a time, sleeping 5 ms between tasks, for at most 400
		// rounds, and stops as soon as the text shows the wanted value.
		for (int i = 0; i < 400 && !reading.getText().toString().equals("分贝值 : " + db + " 分贝"); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		// If the loop ran out without a match, this reports the last reading seen.
		assertEquals("分贝值 : " + db + " 分贝", reading.getText().toString());
		// Returns the end angle from the needle's current animation, read by reflection from its
		// private field.
		return ReflectionHelpers.getField(needle.getAnimation(), "mToDegrees");
	}

	@Test
	public void launchRecordsFromTheMicAndWaits() {
		assertEquals("开始", button.getText().toString());
		assertEquals("分贝值 : 00 分贝", reading.getText().toString());
		assertEquals(View.INVISIBLE, needle.getVisibility());
		ShadowMediaRecorder rec = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, rec.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, rec.getAudioEncoder());
		assertEquals(8000, rec.getAudioSamplingRate());
		assertEquals(1, rec.getAudioChannels());
		assertEquals(960000, rec.getMaxFileSize());
		assertEquals("tempdata.3gp", new File(rec.getOutputPath()).getName());
		assertTrue(new File(rec.getOutputPath()).exists());
	}

	@Test
	public void startMeasuresThenStopResets() throws InterruptedException {
		button.performClick();
		assertEquals("停止", button.getText().toString());
		assertEquals(View.VISIBLE, needle.getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The default screen is 470 pixels high: the angle is db * 2 + 43.
		assertEquals(103f, measureUntil(1000, "30"), 0f);
		// The full amplitude reads 45 dB, and 45 * 2 + 43 gives 133.
		assertEquals(133f, measureUntil(32767, "45"), 0f);

		button.performClick();
		assertEquals("开始", button.getText().toString());
		assertEquals("分贝值 : 00 分贝", reading.getText().toString());
		assertEquals(View.INVISIBLE, needle.getVisibility());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void screenOf480PixelsHasItsOwnMarginAndAngle() throws InterruptedException {
		// With this screen qualifier, the needle's margin and its angle for 45 dB (137 rather than
		// 133) differ from the default screen.
		assertEquals(202, ((ViewGroup.MarginLayoutParams) needle.getLayoutParams()).topMargin);
		button.performClick();
		assertEquals(137f, measureUntil(32767, "45"), 0f);
		button.performClick();
	}

	@Test
	public void helpMenuOpensTheHelpDialog() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("帮助", menu.getItem(0).getTitle().toString());
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ShadowAlertDialog shown = shadowOf(dialog);
		assertEquals(activity.getString(R.string.help), shown.getTitle().toString());
		assertEquals(activity.getString(R.string.help_str), shown.getMessage().toString());
	}

	@Test
	public void leavingStopsMeasuringAndRecordingAndComingBackRecordsAgain() throws InterruptedException {
		button.performClick();
		measureUntil(1000, "30");
		// Pausing alone resets the button, the reading and the needle, and releases the wake lock;
		// the recorder is released only on stop.
		controller.pause();
		assertEquals("开始", button.getText().toString());
		assertEquals("分贝值 : 00 分贝", reading.getText().toString());
		assertEquals(View.INVISIBLE, needle.getVisibility());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		ShadowMediaRecorder before = recorder();
		// Stopping releases the recorder and deletes its temporary output file.
		controller.stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, before.getState());
		assertFalse(new File(before.getOutputPath()).exists());

		// Coming back builds a new recorder that records again, without any click.
		controller.restart().resume();
		assertNotSame(before, recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
	}

	@Test
	public void busyMicClosesTheActivityCleanly() {
		ShadowMic.busy = true;
		try {
			// With the mic busy, start throws during setup, and the activity must finish instead
			// of crashing; the rest of the lifecycle then has to run without touching a recorder
			// that never recorded, since stop would throw.
			ActivityController<NoiseReader> failed = Robolectric.buildActivity(NoiseReader.class).setup();
			assertTrue(failed.get().isFinishing());
			failed.pause().stop().destroy();
		} finally {
			ShadowMic.busy = false;
		}
	}

	@Test
	public void fullFileStartsANewRecordingAndMeasuringGoesOn() throws InterruptedException {
		button.performClick();
		measureUntil(1000, "30");
		ShadowMediaRecorder before = recorder();
		// Calls the listener that the activity registered, as the system would when the file-size
		// limit is reached; a null recorder is enough because the activity is expected to use its
		// own.
		before.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		assertNotSame(before, recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
		assertTrue(new File(recorder().getOutputPath()).exists());
		assertEquals("停止", button.getText().toString());
		assertEquals(View.VISIBLE, needle.getVisibility());
		// A new reading after the switch shows that measuring still runs with the new recorder.
		measureUntil(32767, "45");
		button.performClick();
	}

	@Test
	public void backOpensMoreWithTheAboutText() {
		// The key must be consumed (true), finish this activity and start More.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(More.class.getName(), intent.getComponent().getClassName());

		More more = Robolectric.buildActivity(More.class, intent).setup().get();
		assertEquals(activity.getString(R.string.about), more.getTitle().toString());
		// More sets a bare TextView as its content view, so it is the first child of the content
		// frame.
		TextView about = (TextView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.about_str), about.getText().toString());
	}
}
