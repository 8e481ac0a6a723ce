/*
 * Shows a grid of image assets bundled with the app and lets the user open one, share it or set it
 * as wallpaper from a long-press context menu. onCreate sizes square cells from the display and
 * attaches a PhotoAdapter, whose view holders send taps back through openPhotoContent and build
 * the context menu that onContextItemSelected later reads: the group id picks the action and the
 * item id carries the adapter position. The wallpaper action first checks storage write
 * permission, keeps the chosen position in pendingItemId and may resume in
 * onRequestPermissionsResult. setAsWallpaper then either copies the asset into a public pictures
 * folder and offers it to a system chooser, or streams it straight to WallpaperManager. On the
 * direct path wallpaperPending is raised so the registered WallpaperChangeReceiver can show a
 * success toast once the system reports the change.
 */
package com.mivorio.dev626263.app690063;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery214773 extends MivorioActivity implements PhotoClickListener {
	
	PhotoAdapter adapter;

	/**
	 * Computed once when the class loads. It is static because the static nested PhotoViewHolder
	 * reads it as well as this activity.
	 */
	private static boolean wallpaperEnabled = !IntentHelper.isRestricted();
	/**
	 * Gates both the share entry in the context menu and the share action itself; nothing in this
	 * class reassigns it.
	 */
	private static boolean shareEnabled = true;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();
	
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, so both sides must
	 * use this same value.
	 */
	private static final int WALLPAPER_PERMISSION_REQUEST_CODE = 2;

	/**
	 * -1 means the id has not been resolved yet; onCreate fills it in on first creation.
	 */
	int themeResId = -1;
	
	private int selectedIndex = -1;
	/**
	 * True only between a direct WallpaperManager.setStream call made here and the next
	 * wallpaper-changed broadcast, so changes made elsewhere do not produce the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * The same instance has to be passed to both registerReceiver in onCreate and
	 * unregisterReceiver in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Side length in pixels of each square grid cell, computed in onCreate and handed to the
     * adapter as the thumbnail size.
     */
    private int itemWidth = 0;
    private int spanCount = 0;

    /**
     * 1 selects a grid with spanCount columns plus spacing decoration; 0 or any other value gives
     * a single-column list.
     */
    private int layoutType = 1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Registers the wallpaper receiver, resolves the theme id, then computes grid geometry before
	 * building the layout manager and adapter, because the adapter needs the final cell width.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// register receivers so we can respond when the wallpaper is modified
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
		
		// Leaves an already resolved theme id untouched.
		if (themeResId == -1) {
			themeResId = ActivityUtils.getActivityId(this);
		}
		
		setToolbarTitle(R.string.Gallery214773_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();

            // Each cell starts at one third of the shorter display side. For example, a 1080x1920
            // display gives min(360, 640) = 360.
            double maxCellSideLengthRatio = 3;
            itemWidth = (int)Math.min(((double)disp.getWidth())/maxCellSideLengthRatio, ((double)disp.getHeight())/maxCellSideLengthRatio);
            // Counts how many cells of that width fit across, keeping the fraction. At 1080 wide
            // this is exactly 3.0, and at 1000 wide with a 333 pixel cell it is about 3.003.
            double horizontalNumCells = ((double)disp.getWidth())/((double)itemWidth);

            // Integer division drops the fraction; if any partial cell was left over, one more
            // column is added. With 3.0 the count stays 3, while with 3.003 it becomes 4, so cells
            // never grow beyond the starting size.
            spanCount = disp.getWidth()/itemWidth;
            if (spanCount < (horizontalNumCells)) {
                spanCount++;
            }
            // Shrinks the cell so the columns fill the width. For example, 1000 / 4 = 250, with
            // any remainder pixels left unused.
            itemWidth = disp.getWidth()/spanCount;

            // The item count comes from a fixed resource array, so item changes never need to
            // resize the RecyclerView itself.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
			// This activity is the click listener, so taps on a thumbnail arrive in
			// openPhotoContent.
			adapter = new PhotoAdapter(this, itemWidth, this);
            if (layoutType == 1) {
                // Spacing decoration is added only in grid mode.
                float spacing = 4.0F;
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, spacing));
            }
			recyclerView.setAdapter(adapter);
		}

		// Loads a banner into the contentAdLayout container; onDelayedAdLoad repeats this call
		// when the superclass signals a delayed load.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the receiver registered in onCreate; without this the activity would leak it
	 * after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregister receivers
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
	}

	
	/**
	 * Share photo via share intent.
	 */
	private void share(int photoIndex) {
		// shareIntent returns null when sharing is off or the asset entry is empty, and in that
		// case nothing is started.
		Intent share = shareIntent(photoIndex);
		if (share != null) {
			startActivity(share);
		}
	}


    /**
     * Uses the chooser route when the API level is at least GINGERBREAD or WallpaperHelper reports
     * chooser support; otherwise streams the asset straight to the system wallpaper.
     */
    private void setAsWallpaper(int photoIndex) {
		if (wallpaperEnabled) {
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsChooser()) {
                attachToWallpaperChooser(photoIndex);
            } else {
                String file = getAssetPath(photoIndex);

                if (file != "") {
                    InputStream is;
                    try {
                        // Raised before setStream so the wallpaper-changed broadcast that follows
                        // finds it set and shows the toast.
                        wallpaperPending = true;
                        is = getResources().getAssets().open(file);
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        // Lowered again on failure so that a later unrelated wallpaper change does
                        // not report success.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
		}
	}

    /**
     * Attach the photo to a wallpaper chooser activity.
     * @param photoIndex the photo index.
     */
    private void attachToWallpaperChooser(final int photoIndex) {
        // Copies the asset to a public file, turns that file into a media store content uri, and
        // offers it through ACTION_ATTACH_DATA inside a chooser. If no activity can handle the
        // chooser, it uses WallpaperHelper's fallback when available, or else the same direct
        // setStream path as setAsWallpaper.
        if (wallpaperEnabled) {
            final String file = getAssetPath(photoIndex);
            if (file != "") {
                Uri uri = prepareImageFile(photoIndex, wallpaperEnabled);

                // The media store lookup returns null when the copied file does not exist, and
                // then nothing is launched.
                Uri fileUri = findOrInsertMediaUri(this, new File(uri.getPath()));
                if (fileUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(fileUri,"image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants the chosen app access to the content uri, which it could not
                    // otherwise open.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // Needed when the chooser is started from a context outside an activity task;
                    // here it also starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showChooserFallback(this);
                        } else {
                            try {
                                if (file != "") {
                                    InputStream is;
                                    try {
                                        wallpaperPending = true;
                                        is = getResources().getAssets().open(file);
                                        WallpaperManager.getInstance(this).setStream(is);
                                        getActivityTitleForAnalytics();

                                    } catch (IOException except) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            } catch (NullPointerException ex) {
                            }
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Create an intent for sharing the given photo.
	 * @param photoIndex the photo index.
	 * @return the share intent, or null if the photo can't be shared.
	 */
	private Intent shareIntent(int photoIndex) {
		// Builds an ACTION_SEND for a JPEG whose stream is a content uri made of the provider's
		// base uri plus the asset-relative path. For entry "a.jpg" the uri ends in
		// "Gallery214773/gallery_2/a.jpg".
		Intent share = null;
		if (shareEnabled) {
			share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
			
			// get the photo that's being shared
			String file = getAssetPath(photoIndex);
			if (file != "") {
				Uri uri = Uri.parse("content://com.mivorio.dev626263.app690063.provider.FileAssetProvider/" + file);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				// The send intent is wrapped in a chooser titled with the share_using string.
				share = Intent.createChooser(share, getString(R.string.share_using));
			} else {
				share = null;
			}
		}
		
		return share;
	}
	
	/**
	 * Prepare the photo to be set as wallpaper - ensures that it's copied to
	 * the system gallery with metadata that allows it to be found whenever an
	 * intent is fired.
	 * @param photoIndex the index of the photo to set as wallpaper.
	 * @return the uri to the wallpaper file, or null if it didn't work.
	 */
	private Uri prepareImageFile(int photoIndex, boolean forWallpaper) {
        // Turns the asset's last path segment into a target file name and extension. For example,
        // "Gallery214773/gallery_2/sunset.jpg" gives the segment "sunset.jpg" and the extension
        // ".jpg".
        String assetPath = getAssetPath(photoIndex);
        if (assetPath == "") {
            return null;
        }

        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null) {
            return null;
        }

        String fileName = "";
        String fileExt = "";
        fileName = assetUri.getLastPathSegment();
        // lastIndexOf keeps the dot, so the extension is ".jpg" rather than "jpg".
        fileExt = fileName.substring(fileName.lastIndexOf("."));
        // For wallpaper the extension is kept but the base name is replaced, so every wallpaper
        // copy is named "wallpaper" plus a counter chosen by uniqueFileUri.
        if (forWallpaper) {
            if (fileName == null || "".equals(fileName)) {
                fileExt = ".jpg";
            } else {
                fileExt = fileName.substring(fileName.lastIndexOf("."));
            }
            fileName = "wallpaper";
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                fileExt = ".jpg";
            }
        }
        File targetDir;
        // From the API level in this condition onward the public Pictures directory comes from
        // getExternalStoragePublicDirectory; older levels build the same path by hand from the
        // external storage root.
        if (android.os.Build.VERSION.SDK_INT >= 0x00000008) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Burmese Radio Live Stations");
        } else {
            targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Burmese Radio Live Stations");
        }
        // Creates the folder so that uniqueFileUri and the copy have a directory to work in.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        String dir = targetDir.getAbsolutePath();
        Uri finalUri = null;
        if (dir != null) {
            finalUri = Uri.parse(uniqueFileUri(dir, fileName, fileExt));
        }

        File finalFile = null;
        if (finalUri != null) {
            finalFile = new File(finalUri.getPath());
        }

        // copy the asset into a new file and let the media scanner pick it up
        if (finalFile != null) {
            AssetManager assetManager = getResources().getAssets();
            try {
                // The file descriptor covers only this asset's bytes. The scan broadcast
                // afterwards asks the media scanner to index the new file so gallery apps can find
                // it.
                copyAsset(assetManager.openFd(assetPath), finalFile);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, finalUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return finalUri;
	}

	/**
	 * Find the media store uri of the given image file, inserting it into the
	 * media store if it isn't there yet.
	 * @return the content uri, or null if the file doesn't exist.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		// Looks up the image row whose DATA column equals the file's absolute path and builds its
		// content uri from the row id; id 42, for example, gives the external images uri with
		// "/42" appended.
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		}
		// With no existing row, a row holding only the file path is inserted, and the insert's
		// result uri is returned.
		if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return null;
	}

	/**
	 * Build a file uri in the given directory whose file name isn't taken yet,
	 * appending a counter to the base name when needed.
	 */
	private static String uniqueFileUri(String dir, String baseName, String extension) {
		// Tries the plain name first, then appends 1, 2, 3 and so on to the base name until a free
		// name is found. If "wallpaper.jpg" and "wallpaper1.jpg" both exist, the result ends in
		// "wallpaper2.jpg".
		String fileName = baseName + extension;
		File file = new File(dir, fileName);
		int counter = 0;
		while (file.exists()) {
			counter++;
			fileName = baseName + counter + extension;
			file = new File(dir, fileName);
		}
		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * Copy the contents of an asset to the given file.
	 */
	private static void copyAsset(AssetFileDescriptor descriptor, File file) throws IOException {
		// Streams the asset in 8 KB chunks until read returns -1, writing only the count actually
		// read. Errors are printed and rethrown so prepareImageFile sees the failure.
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(descriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing the buffered output stream also flushes its last partial buffer to the file.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Get the asset path for the specified photo index.
	 * @param photoIndex the photo index.
	 * @return the asset file name.
	 */
	private String getAssetPath(int photoIndex) {
		// photoIndex must be a valid index into this array. Non-empty entries get the same folder
		// prefix that the adapter uses for thumbnails, but from a separate array, so both arrays
		// must list their photos in the same order.
		String[] assets = getResources().getStringArray(R.array.Gallery214773_photo_files);
		if (assets[photoIndex] != "") {
			return "Gallery214773" + "/" + "gallery_2" + "/" + assets[photoIndex];
		}
		else {
			return "";
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The item id is the adapter position stored by onCreateContextMenu, and the group id picks
	 * the action: 1 for wallpaper, 3 for share. -1 is RecyclerView's NO_POSITION, so such items
	 * are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) { return super.onContextItemSelected(item); } // not actually our item
		switch (item.getGroupId()) {
		case 1: // wallpaper
			if (wallpaperEnabled) {

                // The code and position are stored first because the permission answer arrives
                // later, either in the dialog listener or in onRequestPermissionsResult.
                permissionRequestCode = WALLPAPER_PERMISSION_REQUEST_CODE;
                pendingItemId = index;

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // When Android asks for an explanation, a dialog is shown first; only its
                    // positive button triggers the permission request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        String message = getString(R.string.file_save_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == AlertDialog.BUTTON1) {
                                    ActivityCompat.requestPermissions(Gallery214773.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        };
                        AlertDialog dialog = new AlertDialog.Builder(Gallery214773.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener).create();
                        dialog.show();

                    } else {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WALLPAPER_PERMISSION_REQUEST_CODE);

                    }

                } else {
                    // The permission is already held, so the wallpaper is set immediately.
                    setAsWallpaper(pendingItemId);
                }

			}
			return true;
		// Group 2 is consumed without any action.
		case 2:
			return true;
		case 3:
			if (shareEnabled) {
				share(index);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
	}

    /**
     * Read by the rationale dialog's listener when it requests the permission.
     */
    int permissionRequestCode;
    /**
     * The adapter position waiting for the permission result.
     */
    private int pendingItemId;

    /**
     * Only the wallpaper request code is handled here. A grant sets the wallpaper for the stored
     * position, while a denial or empty result arrays do nothing; all other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WALLPAPER_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so set the wallpaper
                    setAsWallpaper(pendingItemId);

                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

	/**
	 * Supplies the layout that holds the recycler and contentAdLayout views that onCreate looks
	 * up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery214773_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
	
	/**
	 * Parent activity class names are read from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * The parent counts as reachable only while ThemeChecker reports the "material" theme as
	 * active.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isThemeActive(this, "material");
	}

	
	/**
	 * Resolves the detail activity by name at run time and passes the tapped position as
	 * "index_position". The launch goes through AdHelper.showInterstitial with an AdLaunchAction
	 * carrying the intent; if the class cannot be found, nothing happens.
	 */
	@Override
	public final void openPhotoContent(int pos) {
		try {
			Class<?> clazz = Class.forName("com.mivorio.dev626263.app690063.Gallery214773_Content");
			Intent intent = new Intent(this, clazz );
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", pos);
			AdHelper.showInterstitial(this, new AdLaunchAction(this, intent));

		} catch (ClassNotFoundException e) {
		}
	}
	

	/**
	 * Custom Adapter class for index pages.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {

		private final LayoutInflater inflater;
		/**
		 * Comes from ImageCache.getInstance, so it is shared rather than owned by this adapter.
		 */
		private ImageCache imageCache = null;
		Resources resources;

		/**
		 * Thumbnail file names; position n here must match entry n of the full-size array used by
		 * getAssetPath.
		 */
		int photoArrayResId = R.array.Gallery214773_photo_index_files;
		String[] photoFiles;

        /**
         * Square side in pixels taken from onCreate's itemWidth.
         */
        private int thumbnailSize;

        private PhotoClickListener clickListener;

		/**
		 * The array is read once here, so the item count stays fixed for the adapter's lifetime.
		 */
		public PhotoAdapter(Context parent, int thumbnailSize, PhotoClickListener clickListener) {
			inflater = LayoutInflater.from(parent);
			imageCache = ImageCache.getInstance(parent);
			resources = parent.getResources();
			photoFiles = resources.getStringArray(photoArrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
		}

		@Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * The asset path is used both as the cache key and as the view's tag. When getOrLoad
         * returns a drawable it is shown at once; when it returns null the view keeps its tag and
         * the task built for it is what was handed to the cache.
         */
        @Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // onCreateViewHolder only ever creates PhotoViewHolder, so this cast matches every
            // holder.
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {

                String thumbnailInfo = "Gallery214773" + "" + "/" + "gallery_2" + "/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(photoViewHolder.thumbnail, thumbnailInfo);
                photoViewHolder.thumbnail.setTag(thumbnailInfo);
                BitmapDrawable drawable = imageCache.getOrLoad(thumbnailInfo, task);
                if (drawable != null) {
                    photoViewHolder.thumbnail.setImageDrawable(drawable);
                    // the image is already available, so clear the pending-load tag
                    photoViewHolder.thumbnail.setTag(null);

                }
            }
		}

		/**
		 * There is only one view type, so viewType is ignored and every row uses the
		 * index_grid_entry layout.
		 */
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.index_grid_entry, parent, false);
            RecyclerView.ViewHolder viewHolder = new PhotoViewHolder(view, thumbnailSize, clickListener);
            return viewHolder;
		}

        /**
         * Declared static, so it can read only the activity's static flags and reports taps
         * through the listener it is given.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private PhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
                super(itemView);

                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // With both wallpaper and share disabled, no context menu listener is set and a
                // long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces the thumbnail to a square of the computed cell size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                            thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time so that it reflects the holder's current
                    // place in the adapter.
                    int position = getAdapterPosition();
                    clickListener.openPhotoContent(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each menu item's id, and groups 1 and 3 match the cases in
                // onContextItemSelected.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title );
                if (wallpaperEnabled) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
	}

	/**
	 * Broadcast receiver to let us know when the wallpaper has been changed.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		/**
		 * Inner class, so it reads and clears the activity's wallpaperPending. The system sends
		 * this broadcast for every wallpaper change, and the flag limits the toast to changes
		 * started here.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				// okay - new wallpaper is set. hurrah!
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
						.show();
				// Cleared so that any later wallpaper change made elsewhere shows no toast.
				wallpaperPending = false;
			}
		}
	}
}
