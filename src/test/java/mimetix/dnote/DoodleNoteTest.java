/*
 * Drives DoodleNote under Robolectric with native graphics, feeding it menu clicks, dialog button
 * presses, synthetic touches, key events and accelerometer events, then checks the view's line
 * list, colour and flags and the pixels the view renders. Every helper works on the shared fields
 * controller and app, so start() must run first; each further start() builds a fresh activity that
 * reads the shared preferences, so values written by setting() before it take effect. Page
 * backgrounds are recognised by the top-left pixel of their notepad resource. Tests that read or
 * write images register the "media" provider, whose first insert is the row held in stored.
 */
package mimetix.dnote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import media.MediaProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the drawing screen does, through DoodleNote as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleNoteTest {
	/**
	 * The application context outlives each start(), so preferences written in a test are seen by
	 * every activity that test builds.
	 */
	Context context = RuntimeEnvironment.getApplication();
	ActivityController<DoodleNote> controller;
	DoodleNote app;
	SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

	void start() {
		// The launcher's intent must name DoodleNote. setup() takes the activity through create,
		// start and resume, and lays out its views, so the view has a size before shot() is
		// called.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(DoodleNote.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(DoodleNote.class, launch).setup();
		app = controller.get();
	}

	void setting(String key, boolean on) {
		// commit() writes synchronously, so the next start or resume is sure to read the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, on).commit();
	}

	void menu(int id) {
		shadowOf(app).clickMenuItem(id);
	}

	AlertDialog dialog() {
		// Gives null when no dialog has been shown yet in the test, which the shake test relies
		// on.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posted, such as dismissing the dialog,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, int... xy) {
		// xy holds x,y pairs, one per pointer, and pointer i gets id i; for example
		// (30,20,210,200) gives pointer 0 at (30,20) and pointer 1 at (210,200). An odd trailing
		// value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta state, button state, device, edge flags, source and flags are all zero, and
		// the x and y precision are 1.
		app.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void stroke(int x1, int y1, int x2, int y2) {
		// One down, a single move and an up make exactly one entry in app.view.lines.
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	Toolbar bar() {
		return app.findViewById(android.support.v7.appcompat.R.id.action_bar);
	}

	void key(int code) {
		// Only the key-down is sent; no key-up follows.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** The view as drawn: background and strokes. */
	Bitmap shot() {
		// The bitmap matches the view's size, so its pixels use the same coordinates as touch().
		Bitmap b = Bitmap.createBitmap(app.view.getWidth(), app.view.getHeight(), Bitmap.Config.ARGB_8888);
		app.view.draw(new Canvas(b));
		return b;
	}

	int page(int n) {
		// Tests compare this colour with the view's pixel at (10,10), a point no stroke passes
		// through.
		return BitmapFactory.decodeResource(context.getResources(), DoodleView.notepad[n]).getPixel(0, 0);
	}

	/** A JPEG, red on its left half and blue on its right, with the given EXIF orientation, as a gallery hands it on. */
	Uri picture(int orientation) throws Exception {
		File file = new File(context.getCacheDir(), "picture.jpg");
		// The same cache file is overwritten on every call.
		write(new FileOutputStream(file));
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		// saveAttributes rewrites the JPEG so that it carries the new orientation tag.
		exif.saveAttributes();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// stored resolves through the provider just registered, so the picture lands in the same
		// row that the save tests read.
		OutputStream out = context.getContentResolver().openOutputStream(stored);
		Files.copy(file.toPath(), out);
		out.close();
		return stored;
	}

	void write(OutputStream out) throws Exception {
		// 40 by 20 pixels: columns 0 to 19 red, 20 to 39 blue. Turned 90 degrees clockwise it
		// becomes 20 wide and 40 tall, with red on top and blue below.
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		for (int y = 0; y < 20; y++) for (int x = 20; x < 40; x++) b.setPixel(x, y, Color.BLUE);
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	static boolean red(int p) {
		// JPEG compression and scaling shift colours, so red() and blue() test loose thresholds
		// rather than exact values.
		return Color.red(p) > 200 && Color.blue(p) < 60;
	}

	static boolean blue(int p) {
		return Color.blue(p) > 200 && Color.red(p) < 60;
	}

	void album(Uri uri) {
		menu(R.id.album);
		// The intent the album item started for a result is answered with RESULT_OK and uri as its
		// data, as a gallery would answer.
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(app).receiveResult(pick, DoodleNote.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void startBringsBackSavedColourAndPage() {
		// The colour index and the page number are saved under "dnote"; index 5 is the one the
		// blue swatch stores.
		context.getSharedPreferences("dnote", 0).edit().putInt("color", 5).putInt("note", 3).commit();
		start();
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
		assertEquals(5, app.view.color);
		assertEquals(page(3), shot().getPixel(10, 10));
	}

	/** Width in pixels of a white stroke across column x between rows y0 and y1 of the first page. */
	float ink(Bitmap b, int x, int y0, int y1) {
		// Each pixel counts for its share of the way from the red channel of page 0 up to 255, so
		// antialiased edges count in part and the sum comes close to the stroke's width. For
		// example, with a page red of 200, a pixel red of 227.5 counts as 0.5. Page 0's red must
		// be below 255.
		float page = Color.red(page(0)), n = 0;
		for (int y = y0; y < y1; y++) n += (Color.red(b.getPixel(x, y)) - page) / (255 - page);
		return n;
	}

	@Test
	public void oneFingerDrawsWithPenThenMarker() {
		start();
		stroke(20, 50, 150, 50);
		menu(R.id.pen);
		// The neutral button switches to the marker, whose stroke must measure twice the pen's
		// width, within 0.2 pixels, in column 100.
		press(AlertDialog.BUTTON_NEUTRAL);
		stroke(20, 150, 150, 150);
		assertEquals(2, app.view.lines.size());
		Bitmap b = shot();
		assertEquals(2 * DoodleView.penSize, ink(b, 100, 0, 100), 0.2);
		assertEquals(4 * DoodleView.penSize, ink(b, 100, 100, 200), 0.2);
	}

	void twoFingers() {
		touch(MotionEvent.ACTION_DOWN, 20, 20);
		// The pointer index 1 is packed into the action bits, so this is the second finger going
		// down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 20, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 30, 20, 210, 200);
	}

	@Test
	public void twoFingersDrawBetweenThemOnlyWithMultitouch() {
		setting("multitouch", true);
		start();
		twoFingers();
		// The diagonal from (20,20) to (200,200), between the two fingers' down points, crosses
		// (100,100).
		assertEquals(3, app.view.lines.size());
		assertEquals(Color.WHITE, shot().getPixel(100, 100));
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 20, 210, 200);
		touch(MotionEvent.ACTION_MOVE, 30, 120);
		// (120,160) lies on the segment from the lifted finger's last point (210,200) to (30,120),
		// so nothing may join the two fingers once the second one is up.
		assertEquals(page(0), shot().getPixel(120, 160));

		setting("multitouch", false);
		start();
		twoFingers();
		// Without multitouch only the first finger draws: (25,20) lies on its segment from (20,20)
		// to (30,20), while the diagonal stays blank.
		assertEquals(1, app.view.lines.size());
		assertEquals(page(0), shot().getPixel(100, 100));
		assertEquals(Color.WHITE, shot().getPixel(25, 20));
	}

	@Test
	public void swatchSetsAndSavesColourAndClosesDialog() {
		start();
		menu(R.id.pen);
		dialog().findViewById(R.id.blue).performClick();
		assertEquals(5, app.view.color);
		assertEquals(5, context.getSharedPreferences("dnote", 0).getInt("color", -1));
		// Picking a swatch also closes the pen dialog.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void homeButtonPicksPageThatComesBackOnNextStart() {
		start();
		stroke(20, 50, 150, 50);
		Toolbar bar = bar();
		// The toolbar's home button is its ImageButton child, and clicking it opens the list of 11
		// pages.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
		assertEquals(11, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(8);
		// Choosing a page keeps the strokes, and the choice is saved, so the next start shows page
		// 8 again.
		assertEquals(1, app.view.lines.size());
		assertEquals(page(8), shot().getPixel(10, 10));
		start();
		assertEquals(page(8), shot().getPixel(10, 10));
	}

	@Test
	public void undoFromMenuAndBack() {
		start();
		stroke(20, 50, 150, 50);
		stroke(20, 150, 150, 150);
		menu(R.id.undo);
		assertEquals(1, app.view.lines.size());
		// Back undoes one more line rather than leaving the screen.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, app.view.lines.size());
	}

	@Test
	public void clearAsksFirstThenBringsPageBack() throws Exception {
		start();
		// The picture is loaded first so that the test can see clearing bring back page 0 and not
		// the picture.
		album(picture(ExifInterface.ORIENTATION_NORMAL));
		stroke(20, 50, 150, 50);
		menu(R.id.clear);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, app.view.lines.size());
		menu(R.id.clear);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app.view.lines.size());
		assertEquals(page(0), shot().getPixel(10, 10));

		// There is no resume between writing the setting and the clear, so the setting is read
		// when clearing happens: the strokes go at once and no new dialog appears.
		setting("clear", false);
		stroke(20, 50, 150, 50);
		AlertDialog asked = dialog();
		menu(R.id.clear);
		assertEquals(0, app.view.lines.size());
		assertSame(asked, dialog());
	}

	void shake(float force) {
		// The accelerometer reports x 1, y force and z 9.8.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {1, force, 9.8f}).build());
	}

	@Test
	public void shakeClearsAboveLimitWithSomethingDrawn() {
		// The accelerometer must exist before start() so that the activity has a sensor to listen
		// to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start();
		shake(30);
		// A shake clears nothing while nothing is drawn.
		assertNull(dialog());
		stroke(20, 50, 150, 50);
		// While clearing asks first, the limit lies above 16 and at or below 18; with asking off
		// it is 19, so 18 is then too weak and 20 clears.
		shake(16);
		assertNull(dialog());
		shake(18);
		AlertDialog asked = dialog();
		assertTrue(asked.isShowing());
		// A shake while the dialog is showing opens no second dialog.
		shake(30);
		assertSame(asked, dialog());
		// Pausing dismisses the dialog, so the next shake opens a new one.
		controller.pause().resume();
		assertFalse(asked.isShowing());
		shake(30);
		assertNotSame(asked, dialog());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app.view.lines.size());

		setting("clear", false);
		start();
		stroke(20, 50, 150, 50);
		shake(18);
		assertEquals(1, app.view.lines.size());
		shake(20);
		assertEquals(0, app.view.lines.size());

		// With shake off, no shake clears, again without a resume.
		setting("shake", false);
		stroke(20, 50, 150, 50);
		shake(30);
		assertEquals(1, app.view.lines.size());
	}

	@Test
	public void albumPictureTurnedByExifCoversScreen() throws Exception {
		start();
		stroke(20, 50, 150, 50);
		album(picture(ExifInterface.ORIENTATION_ROTATE_90));
		// Loading a picture drops the strokes.
		assertEquals(0, app.view.lines.size());
		Bitmap b = shot();
		int w = b.getWidth() - 1, h = b.getHeight() - 1;
		// Red top corners and blue bottom corners show the picture turned by its EXIF tag and
		// stretched to every edge.
		assertTrue(red(b.getPixel(0, 0)) && red(b.getPixel(w, 0)));
		assertTrue(blue(b.getPixel(0, h)) && blue(b.getPixel(w, h)));

		album(Uri.fromFile(new File(context.getCacheDir(), "missing.jpg")));
		// A URI that cannot be opened gives the "Error" toast.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraOnlyWithCameraAndPhotoBecomesBackground() throws Exception {
		start();
		// The camera item is left out without the camera feature; the second start() rebuilds the
		// menu after the feature is set.
		assertNull(bar().getMenu().findItem(R.id.camera));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		start();
		assertNotNull(bar().getMenu().findItem(R.id.camera));
		menu(R.id.camera);
		Intent capture = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The test writes the photo into the EXTRA_OUTPUT URI and returns null data, so the
		// activity must read from the URI it handed out.
		write(context.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(app).receiveResult(capture, DoodleNote.RESULT_OK, null);
		Bitmap b = shot();
		assertTrue(red(b.getPixel(0, 0)) && blue(b.getPixel(b.getWidth() - 1, 0)));
	}

	/**
	 * The provider numbers its inserts from 1, so this is the first image inserted in a test.
	 */
	Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

	@Test
	public void saveStoresDrawingAsJpeg() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// With the permission granted up front, saving goes ahead without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		menu(R.id.pen);
		dialog().findViewById(R.id.red).performClick();
		menu(R.id.pen);
		press(AlertDialog.BUTTON_NEUTRAL);
		stroke(20, 50, 150, 50);
		menu(R.id.save);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Bitmap b = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(stored));
		// The saved JPEG has DoodleNote's fixed width and height, not the view's size.
		assertEquals(DoodleNote.width, b.getWidth());
		assertEquals(DoodleNote.height, b.getHeight());
		assertTrue(red(b.getPixel(100, 50)));
		// A point 10 pixels below the red marker stroke at y 50 must stay unpainted.
		assertFalse(red(b.getPixel(100, 60)));
	}

	@Test
	public void saveDeniedStoresNothing() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		start();
		menu(R.id.save);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
		// The denial is delivered by hand with the save request code.
		app.onRequestPermissionsResult(DoodleNote.PERMISSION_SAVE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		// The row's file was never written, so opening it fails.
		assertThrows(FileNotFoundException.class, () -> context.getContentResolver().openInputStream(stored));
	}

	@Test
	public void shareSendsStoredJpeg() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		start();
		menu(R.id.share);
		app.onRequestPermissionsResult(DoodleNote.PERMISSION_SHARE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap b = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(image));
		assertEquals(DoodleNote.width, b.getWidth());
		// An empty drawing shares as plain page 0, with its red channel within 4 of the page's to
		// allow for JPEG.
		assertEquals(Color.red(page(0)), Color.red(b.getPixel(10, 10)), 4);
	}

	@Test
	public void settingsApplyWhenDrawingScreenResumes() {
		start();
		menu(R.id.settings);
		Intent open = shadowOf(app).getNextStartedActivity();
		// The settings screen is started from the intent the menu item launched.
		Preference settings = Robolectric.buildActivity(Preference.class, open).setup().get();
		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		((CheckBoxPreference) settings.findPreference("multitouch")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("clear")).setChecked(false);
		assertTrue(((CheckBoxPreference) settings.findPreference("shake")).isChecked());
		// The changes apply only on resume: multitouch turns on, and turning off clear-asking sets
		// the shake limit to 19.
		controller.pause().resume();
		assertTrue(app.view.multitouch);
		assertEquals(19, app.shakeLimit);
	}

	@Test
	public void exitAsksFirst() {
		start();
		menu(R.id.exit);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(app.isFinishing());
		menu(R.id.exit);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void keysClearMoveAndSwitchMarker() throws Exception {
		start();
		album(picture(ExifInterface.ORIENTATION_NORMAL));
		stroke(20, 50, 150, 50);
		// The call key clears the strokes but keeps the album picture, unlike the clear menu,
		// which brings the page back.
		key(KeyEvent.KEYCODE_CALL);
		assertEquals(0, app.view.lines.size());
		assertTrue(red(shot().getPixel(0, 0)));

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_UP);
		// After a tap at (100,100), right and then up leave (105,95) white while the tapped point
		// stays unpainted.
		assertEquals(Color.WHITE, shot().getPixel(105, 95));
		assertNotEquals(Color.WHITE, shot().getPixel(100, 100));

		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The centre key switches to the marker and announces it with a toast.
		assertTrue(app.view.marker);
		assertEquals("Marker", ShadowToast.getTextOfLatestToast());
	}
}
