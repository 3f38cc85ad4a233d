/*
 * Runs the doodle screen: it owns a DoodleView and turns menu choices, hardware keys and
 * accelerometer shakes into calls on it, while keeping the chosen color and notepad page in the
 * "dnote" preferences. The pen, page, clear and exit dialogs share the showDialog flag and the
 * dialog field, so a second one is not opened while one is showing, and onPause can dismiss the
 * open one. Pictures from the camera or gallery come back through onActivityResult and become the
 * view's background. Saving and sharing render the view into an offscreen bitmap, but only after
 * the storage permission check in requestPermission and onRequestPermissionsResult.
 */
package mimetix.dnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

public class DoodleNote extends AppCompatActivity implements SensorEventListener {
	
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the permission codes
     * return through onRequestPermissionsResult instead, so both sets using the value 1 do not
     * clash.
     */
    private final int REQUEST_CAMERA = 0,REQUEST_ALBUM = 1;
	DoodleView view;
	/**
	 * Threshold in m/s² for a single accelerometer axis; gravity alone gives about 9.8 on one
	 * axis, so a device at rest stays below it.
	 */
	int shakeLimit = 17;
	/**
	 * True while one of this activity's dialogs is open; every button and cancel handler resets
	 * it, so repeated shakes or menu taps do not stack dialogs.
	 */
	boolean showDialog = false;
	/**
	 * Static so that DoodleView can copy them in its static initializer; they are set in onCreate.
	 */
	static int width,height;
    private Uri photoUri;
	/**
	 * Set when the settings screen is launched, so onResume rereads the preferences only after
	 * returning from it.
	 */
	boolean settings = false;
    SharedPreferences pref;
    Canvas canvas = null;
    /**
     * Offscreen target for save and share, created once by drawBitmap and reused on later calls.
     */
    Bitmap bitmap = null;

	private SensorManager sensorManager;
	private Sensor acc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Toast toast = Toast.makeText(this, R.string.app_name, Toast.LENGTH_SHORT);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.logo);
		toast.setView(logo);
		toast.show();
		
		Display display = getWindowManager().getDefaultDisplay(); 
    // Must run before setContentView: inflating the layout creates the first DoodleView, whose
    // static WIDTH and HEIGHT copy these values when that class is initialized.
    width = display.getWidth();  // deprecated
    height = display.getHeight();  // deprecated
		setContentView(R.layout.main);
		view = findViewById(R.id.paint);
		// For example, a 1080-pixel-wide screen gives 5; onDraw doubles the size into a 10-pixel
		// stroke, and marker mode doubles it again to 20.
		view.penSize = width/200;
		view.setMultitouch(Preference.supportMultitouch(this));
		
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
 
		// A shake must exceed 17 on some axis when clearing asks for confirmation, and 19 when it
		// clears at once.
		shakeLimit =
				Preference.confirmClear(this)? 17 : 19;
		
		// Get saved data
		try {
			pref = getSharedPreferences("dnote", MODE_PRIVATE);
			// The default 2 is an index into DoodleView.colors.
			view.color = pref.getInt("color", 2);
			int n = pref.getInt("note", 0);
			// A saved page outside 0..10 falls back to page 0.
			view.note = n < 0 || n > 10? 0 : n;
			} catch (Exception e) {e.printStackTrace();}
		// Applies the background for the restored page, so the first draw shows the saved notepad
		// with no strokes.
		view.clearScreen();	
	}

@Override
protected void onResume() {
	super.onResume();
	// Sensor events arrive only while the activity is resumed; onPause unregisters.
	sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_NORMAL);
	if (settings) {
		settings = false;
		shakeLimit = Preference.confirmClear(this)? 17 : 19;
		view.setMultitouch(Preference.supportMultitouch(this));
	}
}

@Override
protected void onPause() {
	super.onPause();
	sensorManager.unregisterListener(this);	
	// dismiss() does not fire the cancel listener, so the flag is reset here by hand.
	if (dialog != null) { dialog.dismiss(); showDialog = false; }
}

public void onAccuracyChanged(Sensor s, int accuracy) { }
	private AlertDialog dialog;

	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor s = event.sensor;
		// Shake clearing needs the shake preference, accelerometer data, at least one stroke and
		// no open dialog; once the lines are cleared, further shake events do nothing.
		if (Preference.canShake(this) && s.getType() == Sensor.TYPE_ACCELEROMETER 
				&& view.lines.size() > 0 && !showDialog) {
			// For example, with a limit of 17, readings of 3, 18 and 9 trigger a clear because the
			// x value alone is over the limit.
			if (Math.abs(event.values[0]) > shakeLimit|| 
					Math.abs(event.values[1]) > shakeLimit || 
					Math.abs(event.values[2]) > shakeLimit) {
				clearScreen();
			}
		}
	}
	
	/**
	 * Lets the user pick pen or marker; marker mode doubles the stroke size in
	 * DoodleView.onTouchEvent. The dialog is kept in the dialog field, so setColor can close it.
	 */
	public void setPen() {
		if (!showDialog) {
			showDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View color = getLayoutInflater().inflate(R.layout.color, null);
			builder.setView(color);
	        builder.setTitle(R.string.color);
	        builder.setIcon(R.drawable.pen);
	        builder.setPositiveButton(R.string.use_pen, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	view.marker = false;
	                	showDialog = false;
	                	Toast.makeText(getBaseContext(), R.string.use_pen, Toast.LENGTH_SHORT).show();
	                }
	            });	        
	        builder.setNeutralButton(R.string.use_marker, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	view.marker = true;
                	showDialog = false;
                	Toast.makeText(getBaseContext(), R.string.use_marker, Toast.LENGTH_SHORT).show();
                	
                }
	            });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showDialog = false;
				}});
	        dialog = builder.show();
		}
	}

	/**
	 * Maps the tapped view's id to an index 0..8 into DoodleView.colors; any other id leaves c at
	 * -1 and changes nothing.
	 */
	public void setColor(View v) {
		int c = -1;
		switch (v.getId()) {
			case R.id.black: c = 0; break;
			case R.id.grey: c = 1; break;
			case R.id.white: c = 2; break;
			case R.id.red: c = 3; break;
			case R.id.green: c = 4; break;
			case R.id.blue: c = 5; break;
			case R.id.magenta: c = 6; break;
			case R.id.purple: c = 7; break;
			case R.id.brown: c = 8; break;
		} 
		if (c >= 0) {
			view.color = c;
			try {
				// commit writes synchronously; any exception, such as pref still being null after
				// a failed load in onCreate, is ignored, and the color still applies for this
				// session.
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("color", c);
				editor.commit();
				} catch (Exception ex) {}
			if (dialog != null) { showDialog = false; dialog.dismiss();}
		}		
	}
	
	public void setPage() {
		if (!showDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			showDialog = true;
			builder.setIcon(R.drawable.note);
			builder.setItems(R.array.notes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
					// setNote clamps the index to 0..10, but the raw value is stored here;
					// onCreate clamps again when loading it.
					view.setNote(which);
					showDialog = false;
					try {
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("note", which);
						editor.commit();
						} catch (Exception ex) {ex.printStackTrace();}
				}				
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showDialog = false;
				}});
			dialog = builder.show();
		}
	}
	
	/**
	 * Creates a screen-sized ARGB bitmap on first use, then paints the view's background and
	 * strokes into it; callers read the bitmap field afterwards.
	 */
	private void drawBitmap() {
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, 
					height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
		view.draw(canvas);		
	}
		
    private void clearScreen() {        
		// With confirmation on, clearing waits for OK; showDialog is set before the dialog shows,
		// so shake events meanwhile are ignored. Otherwise the view clears at once.
		if (Preference.confirmClear(this)) {
			showDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(android.R.string.dialog_alert_title);
		    builder.setIcon(R.drawable.clear);
		    builder.setMessage(getResources().getString(R.string.clear) + "?");
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
    				view.clearScreen();
    				showDialog = false;
                }
            });
		    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	showDialog = false;
	                }
	            });
		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showDialog = false;
				}});
			dialog = builder.show(); 
		} else view.clearScreen(); 	
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// Devices without a camera do not get the camera menu item.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			menu.removeItem(R.id.camera);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button falls through to the page picker.
		case android.R.id.home:
		case R.id.note: setPage(); break;
		case R.id.pen: setPen(); break;
		case R.id.undo: view.undo(); break;
		case R.id.clear: clearScreen();	break;
		// Save and share go through the permission check, which may defer the action until the
		// permission result arrives.
		case R.id.save: requestPermission(this, PERMISSION_SAVE); break;
		case R.id.share: requestPermission(this,PERMISSION_SHARE); break;
		case R.id.camera:
            // On API 24 and later the camera app gets a FileProvider URI for a file under the
            // app's internal files directory, plus a write grant. Earlier versions pass a plain
            // file URI on external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photo = new File(getFilesDir(), "images");
                photo = new File(photo, "default_image.jpg");
                // Deletes an earlier photo, or else creates the images directory, so the camera
                // app can write a fresh file.
                if (photo.exists()) {
                    photo.delete();
                } else {
                    photo.getParentFile().mkdirs();
                }
                // Kept in a field because onActivityResult reads the photo from this URI.
                photoUri = FileProvider.getUriForFile(this, "mimetix.dnote.fileprovider", photo);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
            }else{
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photo = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photo));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
			break;
		case R.id.album:
            Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
            albumIntent.setType("image/*");
            startActivityForResult(albumIntent,REQUEST_ALBUM);
						break;
		case R.id.settings: settings = true; startActivity(new Intent(this, Preference.class)); break;
		case R.id.exit: exit(); break;
		}
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back undoes the last stroke instead of leaving; exiting goes through the menu's
			// confirmation.
			view.undo(); return true;
		case KeyEvent.KEYCODE_CALL:
			// Removes the strokes but keeps the current background, unlike clearScreen, which also
			// restores the notepad.
			view.clear(); return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			// The D-pad shifts the most recent stroke by 5 pixels per press.
			view.moveLine(0, -5); return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			view.moveLine(0, 5); return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			view.moveLine(-5, 0); return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			view.moveLine(5, 0); return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			view.marker = !view.marker;
			Toast.makeText(this, view.marker? R.string.use_marker : R.string.use_pen, Toast.LENGTH_SHORT).show();		
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_ALBUM:
			if (resultCode == RESULT_OK) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Uri uri=data.getData();
					InputStream inputStream =getContentResolver().openInputStream(uri);
					// A second stream is opened because ExifInterface consumes the one it reads,
					// which leaves the first stream unread for decoding.
					InputStream exif =getContentResolver().openInputStream(uri);
					int degree=getOrientation(exif);
					exif.close();
					// available() serves as a size estimate: below 1,000,000 bytes the image is
					// decoded at full size, and otherwise inSampleSize 2 halves each side, for
					// example 4000x3000 becomes 2000x1500.
					if(inputStream.available()<1000000){
						options.inSampleSize=1;
					}else{
						options.inSampleSize=2;
					}
					Bitmap b= BitmapFactory.decodeStream(inputStream ,null,options);
					inputStream.close();
					// Rotates by the EXIF angle so the picture shows upright; for 90 or 270
					// degrees the new bitmap swaps width and height.
					if(degree!=0){
						Matrix matrix = new Matrix();
						matrix.postRotate(degree);
						b= Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),matrix,true);
						view.setPicture(b);
					}else{
						view.setPicture(b);
					}
				} catch (Exception ex) {
					Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_CAMERA:
			try {
				if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads the photo the camera wrote through the FileProvider URI kept in
                        // photoUri, using the same size-based sampling as the album path.
                        InputStream inputStream = getContentResolver().openInputStream(photoUri);
                        if(inputStream.available()<1000000){
                            options.inSampleSize=1;
                        }else{
                            options.inSampleSize=2;
                        }
                        Bitmap b= BitmapFactory.decodeStream(inputStream ,null,options);
                        inputStream.close();
                        view.setPicture(b);

                    } else {
                        // The older path decodes the external-storage file, then deletes it.
                        File photo = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
                        view.setPicture(BitmapFactory.decodeFile(photo.toString()));
                        photo.delete();
                    }

				}
			} catch (Exception ex) { 
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show(); 
			}
		}
	}
	
	/**
	 * Asks before finishing; OK calls finish() and leaves showDialog set, since the activity is
	 * ending.
	 */
	private void exit() {
		try {
			showDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(android.R.string.dialog_alert_title);
		    builder.setIcon(R.drawable.exit);
		    builder.setMessage(getResources().getString(R.string.exit) + "?");
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		finish();
		    	}
		    });
		    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		showDialog = false;
		    	}
		    });
		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showDialog = false;
				}});
			dialog = builder.show(); 
		} catch (Exception e) {showDialog = false;}		
	}
	
	private void save() {
			drawBitmap();
			try {
				// insertImage returns the new image's URI string, or null if it failed; null is
				// reported as a disk error.
				boolean success = MediaStore.Images.Media.insertImage(getContentResolver(), 
						bitmap, "DoodleMagic", "Picture") != null;
				if (success) {
					Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();	
				} else {
					Toast.makeText(this, R.string.disk_error, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.disk_error, Toast.LENGTH_LONG).show();
			}
		}
	
	private void share() {
		drawBitmap();
		try {
			// The drawing is first inserted into MediaStore, so that a content URI exists to
			// attach to the share intent.
			String uri = MediaStore.Images.Media.insertImage(getContentResolver(),
					bitmap, "DoodleMagic", "Picture");
			if (uri != null) {
				Uri imageFileUri = Uri.parse(uri);
				Resources res = getResources();
			    Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
			    shareIntent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
			    shareIntent.setType("image/jpeg");
			    startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share)));
			} else {
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}
			} catch (Exception e) {
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}
	}

    /**
     * Permission request codes; onRequestPermissionsResult maps each back to the action that asked
     * for it.
     */
    public static final int PERMISSION_SAVE=1;
    public static final int PERMISSION_SHARE=2;

    public void requestPermission(Context context, int permissionCode){
        // From API 23, WRITE_EXTERNAL_STORAGE is granted at run time. If it is missing, the
        // request is made and the action runs later in onRequestPermissionsResult; below API 23 it
        // is granted at install, so the action runs at once. Other codes do nothing.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    !=PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionCode);
            }else{
                if(permissionCode==PERMISSION_SAVE){
                    save();
                }else if(permissionCode==PERMISSION_SHARE){
                    share();
                }
            }
        }else{
            if(permissionCode==PERMISSION_SAVE){
                save();
            }else if(permissionCode==PERMISSION_SHARE){
                share();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SAVE: {
                // Only one permission is requested, so the first result is its answer.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save();
                } else {
                    Toast.makeText(this,getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case PERMISSION_SHARE: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    share();
                } else {
                    Toast.makeText(this,getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
                break;
        }
    }

    /**
     * Turns the EXIF orientation into clockwise degrees; mirrored orientations and a missing tag
     * give 0, and a read failure also gives 0, so the picture is used unrotated.
     */
    public int getOrientation(InputStream in) {
        try {
                ExifInterface exifInterface = new ExifInterface(in);
                int orientation = exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                );

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        return 90;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        return 180;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        return 270;
                    }
                    default: {
                        return 0;
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
