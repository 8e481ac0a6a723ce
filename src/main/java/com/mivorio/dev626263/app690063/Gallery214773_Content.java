/*
 * Shows a swipeable full-screen gallery of photos bundled as app assets, each page with a title
 * and caption, and lets the user share the current photo or set it as wallpaper. A
 * FragmentStatePagerAdapter builds one viewer fragment for each entry of the photo-file string
 * array. It keeps weak references by position so that caption visibility can be pushed to live
 * pages when the toggle changes or the user scrolls. Sharing copies the asset into internal
 * storage and exposes it through a FileProviderWrapper content URI. Setting a wallpaper first
 * checks storage write permission, then copies the asset to the public Pictures folder, registers
 * it with MediaStore and offers an attach-data chooser, or on other devices writes the asset
 * straight through WallpaperManager. A receiver for wallpaper-change broadcasts shows a success
 * toast only while the wallpaperPending flag is set.
 */
package com.mivorio.dev626263.app690063;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery214773_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Registered in onCreate for WALLPAPER_CHANGED and unregistered in onDestroy. It reads the
     * outer wallpaperPending flag, so a change that arrives while no set is pending shows nothing.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver
    {
        private WallpaperSetReceiver() {}

        public final void onReceive(Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared so that a later wallpaper change, from any source, does not repeat the
                // message.
                wallpaperPending = false;
            }
        }
    }


    /**
     * Pushes caption visibility to the page at i and passes both flags through unchanged. Indexes
     * outside the adapter count are ignored, which lets onPageScrolled pass position + 1 on the
     * last page. The fragment is obtained through the adapter's instantiateItem override, so it is
     * also recorded in fragmentRefs.
     */
    private void updateCaptions(int i, boolean flag1, boolean flag2)
    {
        if (i >= 0 && i < adapter.getCount())
        {
            PhotoViewerFragment photoviewerfragment = (PhotoViewerFragment)adapter.instantiateItem(pager, i);
            if (photoviewerfragment != null)
            {
                photoviewerfragment.setCaptionsVisible(flag1, flag2);
                return;
            }
        }
    }

    private Uri saveImageToGallery(int position, boolean isWallpaperVar)
    {
        String urlString = getPhotoAssetPath(position);
        if (urlString != "") {
            Uri imageUri = Uri.parse(urlString);

            if (imageUri != null) {
                String imageFileName = imageUri.getLastPathSegment();
                // The extension keeps its dot, e.g. photo.png gives .png.
                String fileExtension = imageFileName.substring(imageFileName.lastIndexOf("."));
                String imageFileBase;

                if (isWallpaperVar) {
                    if (imageFileName == null || "".equals(imageFileName)) {
                        imageFileBase = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        imageFileBase = "wallpaper";
                        fileExtension = imageFileName.substring(imageFileName.lastIndexOf("."));
                    }
                } else {
                    if (imageFileName == null || "".equals(imageFileName)) {
                        imageFileBase = "image";
                        fileExtension = ".jpg";
                    } else {
                        imageFileBase = imageFileName;
                    }
                }

                File destDir;

                // getExternalStoragePublicDirectory arrived in API level 8, so older devices build
                // the same Pictures path by hand.
                if (android.os.Build.VERSION.SDK_INT >= 8) {
                    destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Burmese Radio Live Stations");
                } else {
                    destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Burmese Radio Live Stations");
                }

                // mkdirs also creates any missing parent folders.
                if (!destDir.exists()) destDir.mkdirs();

                String destPath = destDir.getAbsolutePath();
                String finalPath = null;
                Uri fileUri = null;
                File destFile = null;

                // Get a filename based on this one that doesn't eclipse an existing file.
                if (destPath != null) {
                    finalPath = uniqueFileUrl(destPath, imageFileBase, fileExtension);
                }

                if (finalPath != null) {
                    fileUri = Uri.parse(finalPath);

                    if (fileUri != null) destFile = new File(fileUri.getPath());
                }

                if (destFile != null) {
                    try {
                        AssetManager am = getResources().getAssets();
                        // openFd works only for assets stored uncompressed in the APK. A
                        // compressed asset makes it throw IOException, which is caught below.
                        copyAssetToFile(am.openFd(urlString), destFile);

                        // Asks the media scanner to index the new file so that it appears in
                        // gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));

                        return fileUri;

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // On failure the URI of the planned file is still returned, even though
                        // that file may be missing or only partly written.
                        return fileUri;
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    /**
     * Matches the DATA column against the absolute path. A match yields EXTERNAL_CONTENT_URI with
     * the row id appended, e.g. id 42 gives a URI ending in /42. An inserted row holds only the
     * path, and null is returned when the file does not exist.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        // Reuse the MediaStore entry for this file if there is one, otherwise insert a new one.
        String filePath = file.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = cr.query(baseUri, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(_id));

        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    private static String uniqueFileUrl(String destPath, String baseName, String extension) {
        String versionedName = baseName + extension;

        int version = 0;
        File destFile = new File(destPath, versionedName);
        while (destFile.exists()) {
            version++;
            versionedName = baseName + version + extension;
            destFile = new File(destPath, versionedName);
        }

        return "file://" + destPath + File.separator + versionedName;
    }

    /**
     * Request code later matched by case 2 in onRequestPermissionsResult. It is assigned before
     * the rationale dialog's callback reads it.
     */
    private int permissionRequestCode;

    /**
     * Entry point for both wallpaper actions. When write access is already granted, it runs
     * setWallpaper for the current page at once. Otherwise it asks for access, first showing the
     * rationale dialog when the platform says to. A grant arrives later in
     * onRequestPermissionsResult, which then calls setWallpaper.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog,int which) {
                                // OK and Cancel share this listener, so only the positive button
                                // requests the permission, and Cancel does nothing.
                                if (which == Dialog.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery214773_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Streams the bytes covered by the descriptor into destination in 8 KiB chunks, replacing any
     * existing content. Errors are logged and rethrown, so saveImageToGallery's catch handles
     * them.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }


    /**
     * Wires OK and Cancel to the same onClick, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create()
                .show();
    }

    /**
     * Created in onCreate. Its fragmentRefs map is read by the captions toggle in
     * onOptionsItemSelected.
     */
    Gallery214773_Content.PhotoPagerAdapter adapter;
    int lastPosition = -1;
    PhotoViewPager pager;
    /**
     * When true, onCreate opens the page given by the index_position extra.
     */
    private boolean useIntentIndex = true;

    /**
     * Static, so it is shared by all instances. isParentReachable uses it to test whether the
     * material theme is active.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    private Intent createShareIntent(int position)
    {
        if(!shareEnabled)
        {
            return null;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");

        String urlString = getPhotoAssetPath(position);
        if (urlString != "") {

            // Create the file
            String extension = urlString.substring(urlString.lastIndexOf("."));
            // Each share made in a different millisecond gets its own file. Copies are not deleted
            // anywhere in this class.
            String savedFileName = System.currentTimeMillis() + extension;
            File newFile = new File(getFilesDir(), savedFileName);
            try {
                InputStream in = this.getAssets().open(urlString);
                int read;
                byte[] buffers = new byte[1024];
                FileOutputStream fos = new FileOutputStream(newFile);
                // Copies in 1 KiB chunks until read reports the end of the stream.
                while ((read = in.read(buffers, 0, 1024)) > 0) {
                    fos.write(buffers, 0, read);
                }
                fos.close();
                in.close();

                String authority = getPackageName() + ".provider";
                Uri uriForFile = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, newFile);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            } catch (Exception e) {
                return null;
            }

            return intent;
        }

        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled share_using, or returns null so that
     * callers can skip startActivity.
     */
    private Intent createShareChooser(int position)
    {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager index to an asset path by adding the gallery folder prefix to that entry of the
     * photo-file array, e.g. cat.jpg becomes Gallery214773/gallery_2/cat.jpg. Out-of-range
     * indexes, including -1, give an empty string, which callers test for before using the path.
     */
    private String getPhotoAssetPath(int index)
    {
        final String assetPrefix = "Gallery214773/gallery_2/";

        String[] filenames = getResources().getStringArray(R.array.Gallery214773_photo_files);
        if(index >= 0 && index < filenames.length)
        {
            String filename = filenames[index];
            if (filename != "") return assetPrefix + filename;
        }

        return "";
    }

    /**
     * Builds PhotoViewerFragment pages from three parallel string arrays (files, titles and
     * captions) indexed by position. The state adapter destroys and recreates off-screen
     * fragments, so weak references by position let the captions toggle reach only the pages that
     * are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps position to a fragment reference. Entries are replaced in instantiateItem and
         * cleared but not removed in destroyItem, so a present key can still give a null fragment.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakRef = this.fragmentRefs.get(position);
            if(weakRef != null) {
                weakRef.clear();
            }

        }

        /**
         * The count is the length of the photo-file array, re-read on each call.
         */
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery214773_photo_files).length;
        }

        /**
         * The titles and captions arrays need at least as many entries as the files array, because
         * all three are indexed by the same position. The current captionsVisible is passed in so
         * that a newly built page matches the toggle.
         */
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if(resources != null) {
                String[] filenames = resources.getStringArray(R.array.Gallery214773_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery214773_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery214773_photo_captions);
                if(filenames != null && titles != null && captions != null) {
                    return PhotoViewerFragment.newInstance("Gallery214773/gallery_2/" + filenames[position],
                            titles[position], captions[position], captionsVisible, adHelper);
                }
            }

            return null;
        }

        /**
         * Records each fragment the superclass returns, whether new or restored, and replaces the
         * earlier reference for that position.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> agmentWeakReference = this.fragmentRefs.get(position);
                if(agmentWeakReference != null) {
                    agmentWeakReference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference(fragment));
            }

            return item;
        }
    }

    /**
     * False when IntentHelper reports restricted mode. It hides the wallpaper menu entries and
     * stops both wallpaper paths.
     */
    private boolean wallpaperEnabled = !IntentHelper.isRestricted();
    /**
     * Set to true here. When false, it hides the share menu items and makes the share builders
     * return null.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    private final BroadcastReceiver wallpaperReceiver = new Gallery214773_Content.WallpaperSetReceiver();
    /**
     * Set just before a WallpaperManager write so that the receiver's next broadcast shows the
     * success toast. It is cleared on failure or by the receiver.
     */
    private boolean wallpaperPending = false;

    /**
     * On API 9 and up, or when WallpaperHelper reports chooser support, hands off to
     * attachAsWallpaper. Otherwise it streams the asset straight into WallpaperManager. Success is
     * reported later by WallpaperSetReceiver, while failure is reported at once with a toast.
     */
    private void setWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperHelper.supportsChooser()) {
                attachAsWallpaper(position);
            } else {
                String urlString = getPhotoAssetPath(position);
                if (urlString != "") {
                    InputStream in;

                    try {
                        // Set before setStream, because the WALLPAPER_CHANGED broadcast can follow
                        // once the stream is applied.
                        wallpaperPending = true;
                        in = getResources().getAssets().open(urlString);

                        WallpaperManager.getInstance(this).setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves the photo to the public gallery, resolves a MediaStore content URI for it and opens an
     * ACTION_ATTACH_DATA chooser so the user picks the app that applies it. Nothing happens when
     * no MediaStore URI is found. If no activity can start the chooser, WallpaperHelper's fallback
     * is shown when it has one. Otherwise the asset is written directly through WallpaperManager,
     * as in setWallpaper.
     */
    private void attachAsWallpaper(int position) {
        if (wallpaperEnabled) {
            String urlString = getPhotoAssetPath(position);
            if (urlString != "") {
                // wallpaperEnabled is true on this path, so the copy is named wallpaper,
                // wallpaper1 and so on, plus the extension.
                Uri imageUri = saveImageToGallery(position, wallpaperEnabled);
                Uri fileUri = getMediaStoreUri(this, new File(imageUri.getPath()));
                if (fileUri != null) {
                    InputStream in = null;
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(fileUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");

                    String message = getString(R.string.set_as_chooser_title);
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    wallpaperIntent = Intent.createChooser(wallpaperIntent, message);
                    wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(wallpaperIntent);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        // Let the helper handle it when it can
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showChooserFallback(this);
                            return;
                        }
                    }

                    // At this point all hope is close to lost...
                    // Next best thing is to set the image as the default wallpaper for this
                    // device.
                    try {
                        if (urlString != "") {
                            try {
                                wallpaperPending = true;
                                in = getResources().getAssets().open(urlString);

                                WallpaperManager.getInstance(this).setStream(in);
                                getActivityTitleForAnalytics();
                            } catch (IOException e) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e) {
                    }

                }
            }
        }
    }



    /**
     * The current caption toggle, starting from captionsEnabled. It is saved under CaptionState,
     * restored in onCreate and onRestoreInstanceState, and read by getItem for new pages.
     */
    private boolean captionsVisible = captionsEnabled;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery214773_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps either unpinned detail style for its pinned counterpart while keeping the
     * background-image choice. Any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {

        int styleId = super.getDetailOverridesResId();

        if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleId = R.style.DetailOverrides_PinnedNoImage;
        }

        return styleId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by the group ids added in onCreateContextMenu: group 1 is wallpaper and group 3
     * is share. Group 2 is consumed without any action, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = pager.getCurrentItem();

        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
                if (wallpaperEnabled) {
                    ensureStoragePermission();
                }
                return true;

            case 2:
                return true;

            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareChooser(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Caption state and adHelper are set before the adapter is attached, because getItem reads
     * both when a page is built. The wallpaper receiver registered here is paired with
     * unregisterReceiver in onDestroy.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery214773_activity_title);

        if(savedInstanceState != null) {
            // Defaults to true when the bundle lacks the key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        // Passed to every PhotoViewerFragment in getItem.
        adHelper = ImageCache.getInstance(this);

        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.adapter = new Gallery214773_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        final Resources resources = this.getResources();
        // The margin is 16dp, e.g. 32px at density 2.0.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, resources.getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        // A missing or -1 index_position leaves the pager on page 0. Otherwise it jumps without
        // animation, and ViewPager clamps an index past the end to the last page.
        if(this.useIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            int index = -1;
            if(extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if(index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        // The same layout is reloaded with a banner in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * The group ids added here must match the cases in onContextItemSelected. The item id and
     * order are both 0.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the inflated captions and wallpaper items when those features are disabled. The
     * share item is added in code, always shown as an action with the share icon, and handled
     * under R.id.share in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Undoes the registerReceiver from onCreate. An unpaired registration is reported by the
     * framework as a leaked receiver.
     */
    public void onDestroy()
    {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Captions flips captionsVisible. It applies the new value to the current page with the second
     * flag true, and to every other page still reachable through fragmentRefs with false. Pages
     * built later pick up the value in getItem. Wallpaper goes through the permission check, and
     * share opens the chooser for the current page.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.captions:
                // XOR with true toggles the flag, e.g. true becomes false.
                this.captionsVisible ^= handled;
                int current = this.pager.getCurrentItem();
                this.updateCaptions(current, this.captionsVisible, handled);

                for(int i = 0; i < this.adapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.adapter.fragmentRefs.get(i);
                    if(reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if(i != current && photoFragment != null) {
                        photoFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }

                return handled;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return handled;
            case R.id.share:
                // Null when the photo could not be copied; the context menu's share checks the same.
                Intent shareChooser = this.createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) this.startActivity(shareChooser);
                return handled;
            default:
                handled = super.onOptionsItemSelected(item);
                return handled;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While dragging, the page at position and the one to its right can both be on screen, so both
     * get the caption state.
     */
    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        this.updateCaptions(position, this.captionsVisible, false);
        this.updateCaptions(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView whenever a new page becomes selected.
        this.pager.activeView = null;
        this.updateCaptions(position, this.captionsVisible, false);
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Code 2 is the storage request from ensureStoragePermission. On a grant, it resumes the
     * wallpaper flow for whichever page is current at that moment, which may differ from the page
     * shown when access was requested.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setWallpaper(pager.getCurrentItem());
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Restores the caption flag before the superclass restores the views, defaulting to true when
     * the key is absent.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Writes CaptionState, which is read back in onCreate and onRestoreInstanceState.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * The photo_main layout must contain the pager and contentAdLayout ids that onCreate and
     * onDelayedAdLoad look up.
     */
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * ImageCache instance set in onCreate and handed to each page.
     */
    private ImageCache adHelper = null;
}
