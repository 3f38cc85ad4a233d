package mimetix.dnote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The jobs of the drawing screen, through DoodleNote as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleNoteTest {
	Context context = RuntimeEnvironment.getApplication();
	ActivityController<DoodleNote> controller;
	DoodleNote app;

	DoodleNote start() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(DoodleNote.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(DoodleNote.class, launch).setup();
		return app = controller.get();
	}

	/** The view as drawn: background and strokes. */
	Bitmap shot() {
		Bitmap b = Bitmap.createBitmap(app.view.getWidth(), app.view.getHeight(), Bitmap.Config.ARGB_8888);
		app.view.draw(new Canvas(b));
		return b;
	}

	int page(int n) {
		return BitmapFactory.decodeResource(context.getResources(), DoodleView.notepad[n]).getPixel(0, 0);
	}

	@Test
	public void startBringsBackSavedColourAndPage() {
		context.getSharedPreferences("dnote", 0).edit().putInt("color", 5).putInt("note", 3).commit();
		start();
		assertEquals(5, app.view.color);
		assertEquals(page(3), shot().getPixel(10, 10));
	}
}
