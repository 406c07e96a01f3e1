/*
 * Stand-in for the Android system's wallpaper host and its window surface. Robolectric runs no
 * wallpaper manager, so this does its part: it binds the Wallpaper service, gets its engine, gives
 * the engine's holder a surface whose canvas draws into a Bitmap and calls the engine as the
 * system does. Start: mvn test -Dtest=WallpaperHost (writes target/wallpaper.png and
 * target/settings.png).
 */
package com.dorsarel.beer_livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.View;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	public static final int WIDTH = 480, HEIGHT = 800;
	public final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	public WallpaperService service;
	public WallpaperService.Engine engine;
	/** How many frames the engine has drawn on the surface. */
	public int frames;

	/** Binds the service, gets its engine, gives it a surface and shows it. */
	public WallpaperHost bind() throws ReflectiveOperationException {
		service = Robolectric.setupService(Wallpaper.class);
		engine = service.onCreateEngine();
		((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = new Surface() {
			// Always valid here, while a real Surface reports false once it is released.
			@Override public boolean isValid() { return true; }
			// Each lock counts one frame and returns a canvas on the same screen bitmap, whereas a
			// real Surface locks a buffer of the window.
			@Override public Canvas lockCanvas(Rect dirty) { frames++; return new Canvas(screen); }
			// Posts nothing, unlike the real call, which queues the drawn buffer for display, so
			// the bitmap is the only output.
			@Override public void unlockCanvasAndPost(Canvas canvas) { }
		};
		// What the system sets once the window has a buffer.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return this;
	}

	/** Runs the main looper, and so the engine's frames, for the given time. */
	public void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Hides the wallpaper, takes its surface away and destroys the engine and the service. */
	public void destroy() {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		service.onDestroy();
	}

	/** What the wallpaper picker reads from the service's meta-data. */
	public static WallpaperInfo pickerInfo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		return new WallpaperInfo(context, context.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA));
	}

	/** Opens the settings activity that the picker names, as the picker does. */
	public static Activity openSettings() throws Exception {
		Class<?> settings = Class.forName(pickerInfo().getSettingsActivity());
		return Robolectric.buildActivity(settings.asSubclass(Activity.class)).setup().get();
	}

	static void save(Bitmap bitmap, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void start() throws Exception {
		bind();
		run(2000);
		save(screen, "wallpaper.png");
		destroy();
		View window = openSettings().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		save(shot, "settings.png");
	}
}
