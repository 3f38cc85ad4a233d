/*
 * Launches DoodleNote through the launcher's intent, prints the action bar's title and every menu
 * item's title, and writes the whole window to a PNG, asserting nothing.
 */
package mimetix.dnote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts DoodleNote under Robolectric as the launcher does: `mvn test -Dtest=Start`. Prints the
 * action bar's title and the menu's titles and writes target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws unless the launch component is DoodleNote or one of its subclasses.
		DoodleNote app = (DoodleNote) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(DoodleNote.class), launch).setup().get();
		System.out.println("Title: " + app.getSupportActionBar().getTitle());
		Menu menu = ((Toolbar) app.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
		// The decor view includes the toolbar, so the image shows the full window, not only the
		// drawing view.
		View window = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
