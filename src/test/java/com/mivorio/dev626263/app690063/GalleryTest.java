/*
 * Exercises the photo gallery: the thumbnail grid, the paged viewer, and the share, save and
 * set-as actions reached from a long-press menu or the viewer's menu. Screens are opened as a user
 * would open them, from the home list or a tapped cell, by building each activity from the intent
 * the previous screen started. setUp installs a media store that accepts inserts and clears
 * FileProvider's cached folders, so each test's own files directory is used. Results are read from
 * started intents, files written to external storage, the counted wallpaper bytes and the toasts
 * shown.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the gallery's photos, as served by the file asset provider.
     */
    private static final String PHOTOS = "Gallery214773/gallery_2/";

    /**
     * A media store that takes an app's file path, as up to Android 9 (Robolectric's takes none,
     * as Android 10; from Android 11 a file written to Pictures is found by the query already).
     */
    public static final class PathMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with an empty cursor of the requested columns, so no existing
         * picture is ever found. insert gives back the table address with row "1" appended.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** The system's wallpaper service (Robolectric's own stand-in does not load on SDK 35). */
    @Implements(WallpaperManager.class)
    public static final class WallpaperService {
        /**
         * Bytes counted by the last setStream call; it is static so the test can read it without
         * the shadow instance.
         */
        static int bytesSet;

        @Implementation
        protected int setStream(InputStream in, Rect visibleCropHint, boolean allowBackup, int which) throws Exception {
            // Reads the stream to its end, starting the count at 0 on each call, and returns 1.
            for (bytesSet = 0; in.read() != -1; bytesSet++) {
            }
            return 1;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Puts PathMediaStore in place of the platform media store for the whole test.
        Robolectric.setupContentProvider(PathMediaStore.class, MediaStore.AUTHORITY);
        // FileProvider keeps each authority's folders for the process; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is reached by reflection and emptied in place.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static Gallery214773 openGallery() {
        // Finds the gallery's row in the home list by its class name, taps it, and builds the
        // gallery from the intent home started, so the gallery gets the same extras it gets in
        // use.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Gallery214773.class.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, position, position);
        return Robolectric.buildActivity(Gallery214773.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Child views are counted from the first one laid out, which is position 0 on a freshly opened
     * grid.
     */
    private static View cell(Gallery214773 gallery, int position) {
        return ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static Gallery214773_Content openViewer(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery214773_Content.class);
        return Robolectric.buildActivity(Gallery214773_Content.class, intent.putExtra("index_position", position)).setup().get();
    }

    private static View page(Gallery214773_Content viewer) {
        // The fragment the adapter holds for the current page; its view holds the title, the
        // caption and the caption panel.
        return viewer.adapter.fragmentRefs.get(viewer.pager.getCurrentItem()).get().getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Long-presses the view and picks the item at that place in the context menu. */
    private static void pick(View view, int item) {
        assertTrue(view.performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private static Intent chosen(android.app.Activity activity) {
        // The screens start a chooser, so the offered intent is unwrapped from EXTRA_INTENT; the
        // result is null when nothing was started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theGridShowsTheThumbnailsLoadedAndCached() throws Exception {
        ImageView thumbnail = (ImageView) cell(openGallery(), 2).findViewById(R.id.thumbnail);
        // Thumbnails load off the main thread, so this waits up to 300 × 10 ms = 3 s, idling the
        // main looper each time so a finished load can set its image.
        for (int i = 0; i < 300 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // Opened again, the grid takes the pictures from the cache at once.
        thumbnail = (ImageView) cell(openGallery(), 2).findViewById(R.id.thumbnail);
        assertNotNull(thumbnail.getDrawable());
        assertNull(thumbnail.getTag());
    }

    @Test
    public void aTappedThumbnailOpensTheViewerThereAndHiddenCaptionsStayHiddenAfterRotation() {
        Gallery214773 gallery = openGallery();
        // Tapping the second cell opens the viewer at index 1, titled "Photo 2".
        cell(gallery, 1).performClick();
        ActivityController<Gallery214773_Content> controller =
                Robolectric.buildActivity(Gallery214773_Content.class, shadowOf(gallery).getNextStartedActivity()).setup();
        Gallery214773_Content viewer = controller.get();
        assertEquals("Photo 2", text(page(viewer), R.id.photo_title));
        assertEquals(View.VISIBLE, page(viewer).findViewById(R.id.caption_panel).getVisibility());
        viewer.pager.setCurrentItem(2);
        assertEquals("The third photo of the gallery.", text(page(viewer), R.id.photo_caption));

        // Hides the captions, then recreate rebuilds the viewer as a rotation would; both the page
        // and the hidden state must survive.
        shadowOf(viewer).clickMenuItem(R.id.captions);
        viewer = controller.recreate().get();
        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals(View.GONE, page(viewer).findViewById(R.id.caption_panel).getVisibility());
    }

    @Test
    public void aPhotoIsSharedFromTheGridAndFromTheViewer() {
        Gallery214773 gallery = openGallery();
        // Menu item 1 is share; a bundled photo from the grid is shared by its provider address,
        // with no copy made.
        pick(cell(gallery, 0), 1);
        Intent send = chosen(gallery);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.mivorio.dev626263.app690063.provider.FileAssetProvider/" + PHOTOS + "photo_1.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        Gallery214773_Content viewer = openViewer(2);
        // The viewer instead shares a copy written to its files directory under the app's own
        // provider authority. The copy's file name is the address's last segment.
        shadowOf(viewer).clickMenuItem(R.id.share);
        Uri copy = chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivorio.dev626263.app690063.provider", copy.getAuthority());
        assertEquals(1349, new File(viewer.getFilesDir(), copy.getLastPathSegment()).length());
    }

    @Test
    public void aPhotoIsSavedAndOfferedToSetAsFromTheGridAndFromTheViewer() {
        // Saving to shared pictures needs this permission; without it the app asks for it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery214773 gallery = openGallery();
        // Menu item 0 is set-as, which saves the photo and offers it with ACTION_ATTACH_DATA.
        pick(cell(gallery, 1), 0);
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(gallery).getAction());

        Gallery214773_Content viewer = openViewer(0);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(viewer).getAction());
        // Both saves go into one app folder under Pictures. The first, from position 1, takes the
        // plain name, and the second, from position 0, gets a numbered one.
        File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, folders.length);
        File saved = folders[0];
        assertEquals(1348, new File(saved, "wallpaper.jpg").length());
        assertEquals(1349, new File(saved, "wallpaper1.jpg").length());
    }

    @Test
    @Config(shadows = WallpaperService.class)
    public void withNoSetAsAppThePhotoBecomesTheWallpaperAndItsChangeIsToldOnce() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activities checked, starting an intent that nothing resolves fails, so set-as has
        // no app to go to and the photo is written through WallpaperManager instead.
        shadowOf(app).checkActivities(true);
        shadowOf(openViewer(1)).clickMenuItem(R.id.set_as_wallpaper);
        // Position 1 gives 1348 bytes, the same size as its saved copy in the test above.
        assertEquals(1348, WallpaperService.bytesSet);
        // The change is broadcast twice, and only one toast may follow.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingIsOfferedWhenThePermissionIsDeniedOrThePhotoCannotBeCopied() throws Exception {
        Gallery214773 gallery = openGallery();
        pick(cell(gallery, 1), 0);
        // Without the permission, set-as asks for it with request code 2, and a denial starts
        // nothing.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        shadowOf(gallery).clearNextStartedActivities();
        gallery.onRequestPermissionsResult(2, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery214773_Content viewer = openViewer(0);
        // Files where the folders of the copies should be.
        File filesDir = viewer.getFilesDir();
        // A file in place of the files directory makes every later copy there fail.
        assertTrue(filesDir.delete() && filesDir.createNewFile());
        // A first save makes the app's picture folder; a file then stands in its place.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
        // Replacing the saved folder with a file makes the next save fail too, so neither share
        // nor set-as has anything to offer.
        assertTrue(new File(folder, "wallpaper.jpg").delete() && folder.delete() && folder.createNewFile());
        // Drops the offer from the first save, so that only later starts are seen.
        shadowOf(viewer).clearNextStartedActivities();
        shadowOf(viewer).clickMenuItem(R.id.share);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void outOfRangePositionsAndMissingPhotosShowNothingWrong() throws Exception {
        // Position 9 lies past the three photos, and the viewer shows the last one.
        Gallery214773_Content viewer = openViewer(9);
        assertEquals("Photo 3", text(page(viewer), R.id.photo_title));
        String missing = PHOTOS + "none.jpg";
        ImageView view = new ImageView(viewer);
        view.setTag(missing);
        // Loads a path with no asset behind it. getOrLoad returns null because nothing is cached,
        // and the task's result is null. After its posted work runs, the view still has no image
        // and the cache keeps no entry.
        ImageLoadTask task = new ImageLoadTask(view, missing);
        assertNull(ImageCache.getInstance(viewer).getOrLoad(missing, task));
        assertNull(task.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertNull(ImageCache.getInstance(viewer).drawables.get(missing));
    }
}
