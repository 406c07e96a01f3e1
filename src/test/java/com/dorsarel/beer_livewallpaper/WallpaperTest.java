/*
 * Drives the Wallpaper service and engine through WallpaperHost, which draws each frame into its
 * 480 by 800 screen bitmap, and checks pixels, frame timing, resizing, the roll sensor, finger
 * prints, drops and the level. Time passes only through host.run, which idles the main looper,
 * while drawFrame is called directly to step one frame. Settings go in through the named
 * SharedPreferences the engine reads, and tests set and read engine and sprite fields directly.
 */
package com.dorsarel.beer_livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The wallpaper's jobs, run through the service and its engine as the host stand-in drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	static final int BEER = Color.rgb(214, 140, 20), FOAM = Color.rgb(250, 240, 215);
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = context.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	WallpaperHost host;

	/**
	 * Binds a fresh service and engine on each call and replaces host, so run and frames then
	 * follow the newest one.
	 */
	Wallpaper.WallpaperEngine show() throws Exception {
		host = new WallpaperHost().bind();
		return (Wallpaper.WallpaperEngine) host.engine;
	}

	void store(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
		// Idles the looper so whatever the preference change posts there runs before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(Wallpaper.WallpaperEngine engine, int action, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void framesRunWhileVisibleAndStopWhenHiddenOrDestroyed() throws Exception {
		Wallpaper.WallpaperEngine engine = show();
		host.run(1000);
		// A range of 29 to 32 in one second fits a frame about every 33 ms, and run(34) elsewhere
		// covers at least one such frame.
		assertTrue(host.frames >= 29 && host.frames <= 32);
		// Black above the level (90 %: the surface at y 80), the foam centred on the surface line,
		// the beer below it, the glass over all of them.
		assertEquals(80f, engine.Offset, 0);
		assertEquals(Color.BLACK, host.screen.getPixel(240, 45));
		// The foam is 60 high at width 480 (90 at 720 below, scaled by 480/720), so it spans y 50
		// to 110 and both 55 and 105 fall inside it.
		assertEquals(FOAM, host.screen.getPixel(240, 55));
		assertEquals(FOAM, host.screen.getPixel(240, 105));
		assertEquals(BEER, host.screen.getPixel(240, 130));
		assertTrue(host.screen.getPixel(48, 45) != Color.BLACK);
		// Bubbles rise, and once past the surface restart below the screen.
		Bubbles bubble = engine.bubbles.get(0);
		bubble.yPos = 400;
		engine.drawFrame();
		assertTrue(bubble.yPos < 400);
		bubble.yPos = engine.Offset;
		engine.drawFrame();
		assertTrue(bubble.yPos >= WallpaperHost.HEIGHT);

		engine.onVisibilityChanged(false);
		int frames = host.frames;
		host.run(1000);
		assertEquals(frames, host.frames);
		engine.onVisibilityChanged(true);
		host.run(1000);
		assertTrue(host.frames > frames + 25);
		// The engine is still visible here, so this stop comes from losing the surface alone.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		frames = host.frames;
		host.run(1000);
		assertEquals(frames, host.frames);
	}

	@Test
	public void surfaceChangeRescalesPicturesAndMovesSpriteBounds() throws Exception {
		Wallpaper.WallpaperEngine engine = show();
		// Drawn for 480: unscaled.
		assertEquals(480, engine.background.getWidth());
		assertEquals(48, engine.fingerprintImage.getWidth());
		// Pictures scale by width/480, here 1.5: the 800 high background becomes 1200, not the
		// 1280 screen height, and the 48 wide print becomes 72.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
		assertEquals(720, engine.background.getWidth());
		assertEquals(1200, engine.background.getHeight());
		assertEquals(720, engine.foreground.getWidth());
		assertEquals(90, engine.foam.getHeight());
		assertEquals(72, engine.fingerprintImage.getWidth());
		Bubbles bubble = engine.bubbles.get(0);
		bubble.Randomize();
		assertTrue(bubble.yPos >= 1280);
		// A running drop at y 1000 is still on the 1280 high screen.
		Drops drop = engine.drops.get(0);
		drop.CanMove = true;
		// On the old 800 high screen y 1000 would be past the bottom and restart the drop, as the
		// drop test shows at HEIGHT.
		drop.yPos = 1000;
		engine.drawFrame();
		assertTrue(drop.CanMove && drop.yPos > 1000);
	}

	@Test
	public void rollTiltsFoamAndDriftsSpritesUnlessSensorIsOff() throws Exception {
		// Added before show() so the engine finds an orientation sensor when it starts.
		shadowOf(sensors).addSensor(orientation);
		Wallpaper.WallpaperEngine engine = show();
		// Three near readings are smoothed; the foam turns by a 2.5th of the roll.
		roll(38);
		roll(40);
		roll(42);
		Bubbles bubble = engine.bubbles.get(0);
		bubble.yPos = 500;
		float x = bubble.xPos;
		engine.drawFrame();
		assertEquals(40f, engine.angle, 0.001f);
		// The smoothed angle 40 divided by 2.5 gives 16 degrees of foam tilt.
		assertEquals(16.0, foamDegrees(engine), 0.01);
		assertTrue(bubble.xPos > x || bubble.xPos == -30);
		// A sharp change is taken as it is; the tilt stops at 25 degrees.
		roll(90);
		engine.drawFrame();
		assertEquals(90f, engine.angle, 0);
		// 90 / 2.5 would be 36, so 25 is the cap at work.
		assertEquals(25.0, foamDegrees(engine), 0.01);
		// Drops run against the roll.
		Drops drop = engine.drops.get(0);
		drop.CanMove = true;
		drop.xPos = 200;
		drop.yPos = 100;
		engine.drawFrame();
		assertTrue(drop.xPos < 200);

		store("is_sensor_enabled", false);
		// The test applies the setting through a hide and show cycle before checking that the
		// sensor is unregistered.
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertFalse(engine.IsSensorRegistered);
		roll(40);
		engine.drawFrame();
		// The earlier roll of 90 is cleared rather than kept, and the new reading is ignored.
		assertEquals(0f, engine.rollAngle, 0);
		assertEquals(0f, engine.angle, 0);
		assertEquals(0.0, foamDegrees(engine), 0.001);
	}

	/**
	 * Field initialisers run in textual order, so context above is already set when these run.
	 */
	final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

	void roll(float degrees) {
		// An orientation event carries azimuth, pitch and roll; only values[2], the roll, is set.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {0, 0, degrees}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	static double foamDegrees(Wallpaper.WallpaperEngine engine) {
		float[] m = new float[9];
		engine.matrix.getValues(m);
		// For a rotation by θ scaled by s, MSCALE_X is s·cosθ and MSKEW_Y is s·sinθ, so atan2
		// gives θ whatever the scale, and a translate changes neither value.
		return Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
	}

	@Test
	public void fingerLiftLeavesFadingPrintUnlessTurnedOff() throws Exception {
		Wallpaper.WallpaperEngine engine = show();
		// Set directly, with no sensor, to show that a new print takes the current roll as its
		// rotation.
		engine.rollAngle = 30;
		touch(engine, MotionEvent.ACTION_DOWN, 100, 300);
		host.run(100);
		assertTrue(engine.fingerprints.isEmpty());
		touch(engine, MotionEvent.ACTION_UP, 100, 300);
		host.run(34);
		assertEquals(1, engine.fingerprints.size());
		Fingerprints print = engine.fingerprints.get(0);
		assertEquals(100f, print.xPos, 0);
		assertEquals(300f, print.yPos, 0);
		assertEquals(30f, print.rotation, 0);
		int alpha = print.alpha;
		host.run(100);
		assertTrue(print.alpha < alpha);
		host.run(2000);
		assertTrue(engine.fingerprints.isEmpty());

		store("show_fingerprints", false);
		touch(engine, MotionEvent.ACTION_UP, 100, 300);
		host.run(100);
		assertTrue(engine.fingerprints.isEmpty());
	}

	@Test
	public void dropsGrowThenRunDownAndRestartUnlessTurnedOff() throws Exception {
		Wallpaper.WallpaperEngine engine = show();
		Drops drop = engine.drops.get(0);
		float x = drop.xPos, y = drop.yPos, scale = drop.Scale;
		host.run(100);
		assertTrue(drop.Scale > scale);
		assertEquals(x, drop.xPos, 0);
		assertEquals(y, drop.yPos, 0);
		// Grown to full size, it runs down; past the bottom it starts small again.
		drop.Scale = drop.MaxScaleMove;
		engine.drawFrame();
		assertTrue(drop.CanMove);
		engine.drawFrame();
		assertTrue(drop.yPos > y);
		drop.yPos = WallpaperHost.HEIGHT;
		engine.drawFrame();
		assertFalse(drop.CanMove);
		assertEquals(0.01f, drop.Scale, 0.0001f);
		// Its speed follows the size it will run at.
		assertTrue(drop.ySpeed >= 0.25f * drop.MaxScaleMove + 0.1f && drop.ySpeed <= 1.75f * drop.MaxScaleMove + 0.1f);
		// The smaller ones are drawn first.
		for (int i = 0; i < engine.drops.size(); i++) engine.drops.get(i).Scale = 0.05f - i * 0.01f;
		// Scales are set falling, 0.05, 0.04 and so on, so the frame must leave engine.drops in
		// rising order.
		engine.drawFrame();
		for (int i = 1; i < engine.drops.size(); i++) {
			assertTrue(engine.drops.get(i - 1).Scale <= engine.drops.get(i).Scale);
		}

		store("show_drops", false);
		scale = engine.drops.get(0).Scale;
		host.run(500);
		assertEquals(scale, engine.drops.get(0).Scale, 0);
	}

	@Test
	public void levelFollowsSettingOrBattery() throws Exception {
		prefs.edit().putInt("level", 50).commit();
		Wallpaper.WallpaperEngine engine = show();
		host.run(34);
		// Offset matches height × (1 − level/100) on the 800 high screen: 50 gives 400, 90 gives
		// 80 and the unknown -1 gives 808.
		assertEquals(400f, engine.Offset, 0);

		store("is_battery_indicator", false);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		host.run(34);
		assertEquals(90, engine.SETTINGS_LEVEL);
		assertEquals(80f, engine.Offset, 0);
		// Without a scale the level is unknown (-1): the surface drops below the screen.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45));
		host.run(34);
		assertEquals(-1, engine.BatteryLevel);
		assertEquals(808f, engine.Offset, 0);
	}

	@Test
	public void pickerListsTheServiceWithItsThumbnailDescriptionAndSettings() throws Exception {
		// The picker's data comes from the service's manifest meta-data, which pickerInfo
		// resolves.
		PackageManager pm = context.getPackageManager();
		WallpaperInfo info = WallpaperHost.pickerInfo();
		assertEquals(Wallpaper.class.getName(), info.getServiceName());
		assertEquals("android.permission.BIND_WALLPAPER", info.getServiceInfo().permission);
		assertEquals(context.getString(R.string.wallpaper), info.loadLabel(pm));
		assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(pm));
		assertNotNull(info.loadThumbnail(pm));
		assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
		assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(pm));
		assertEquals(R.drawable.icon, context.getApplicationInfo().icon);
	}
}
