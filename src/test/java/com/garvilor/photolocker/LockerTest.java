/*
 * Robolectric tests that drive the photo and video lockers and their shared gallery end to end.
 * Each test opens a locker from the home screen, writes real files under the emulated external
 * storage and serves them through a fake media provider, then checks where the files end up along
 * with counts, toasts and snackbars. The helpers chain the flow: gallery starts the picker from a
 * locker button and waits for it to load, lockAll selects everything and presses OK, and
 * returnResult hands the gallery's result back to the locker. Loading runs off the main thread, so
 * checks go through waitFor instead of asserting at once.
 */
package com.garvilor.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garvilor.photosandvideolocker.LockerView;
import com.garvilor.photosandvideolocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The lockers and the gallery. The test plays the device: permission, storage figures, MediaStore rows. */
@RunWith(RobolectricTestRunner.class)
public class LockerTest {

    /** The device's MediaStore: a row for each file that the test writes. */
    public static class Media extends ContentProvider {
        /**
         * Static, so it keeps its rows between tests; device clears it before each test.
         */
        static List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row carries two values, the path and then its position. The projection asked
            // for must therefore have exactly two columns, or addRow throws.
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++) {
                rows.addRow(new Object[] {paths.get(i), i});
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    File storage;

    @Before
    public void device() {
        // Storage access is granted up front; only the permission test denies it and grants it
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
        // Registers 100000 total, free and available blocks, enough that the free-space checks
        // pass unless a test registers less.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        Media.paths.clear();
        // Registered under the "media" authority, so queries for media rows reach Media.query.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Makes up to 1000 rounds. Each round advances the main looper by 20 ms and also sleeps 10
        // ms of real time so background loaders can progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // After the last round the condition is asserted, so a timeout fails the test instead of
        // passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the screen that the intent names, or that the manifest resolves it to. */
    static Activity start(Intent intent) throws Exception {
        // An explicit component is used as given. An implicit intent, such as the picker's custom
        // action, is resolved through the package manager the way the manifest declares it.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The intent is copied into the new activity, and setup runs it through create, start and
        // resume.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent)).setup().get();
    }

    static Activity fromHome(int button) throws Exception {
        Activity home = PinTest.open(LockerView.class);
        home.findViewById(button).performClick();
        // Launches the screen that the home button asked for, since Robolectric only records the
        // request.
        return start(shadowOf(home).getNextStartedActivity());
    }

    /** Writes the files and serves them as MediaStore rows. */
    File[] media(int size, String... names) throws Exception {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // The files go under DCIM, outside both lock folders, so a successful lock shows up as
            // the file moving.
            files[i] = new File(storage, "DCIM/" + names[i]);
            files[i].getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // Each file is filled with size zero bytes; the size matters for the free-space
                // checks.
                out.write(new byte[size]);
            }
            Media.paths.add(files[i].getPath());
        }
        return files;
    }

    /**
     * The picker intent from the last gallery call. returnResult passes it back so the locker
     * receives the result for its own request.
     */
    static Intent pick;

    /** Presses the locker's button that opens the gallery, and opens it with the items loaded. */
    static CustomGalleryActivity gallery(Activity locker, int button) throws Exception {
        locker.findViewById(button).performClick();
        pick = shadowOf(locker).getNextStartedActivityForResult().intent;
        CustomGalleryActivity gallery = (CustomGalleryActivity) start(pick);
        // The grid fills asynchronously, so the wait ends when it shows one item per provider row.
        waitFor(() -> ((GridView) gallery.findViewById(R.id.gridGallery)).getCount() == Media.paths.size());
        return gallery;
    }

    static void returnResult(Activity locker, Activity gallery) throws InterruptedException {
        // Waiting for isFinishing means the gallery has set its result and closed.
        waitFor(gallery::isFinishing);
        // Hands the gallery's result code and intent to the locker's onActivityResult, as the
        // platform would on return.
        shadowOf(locker).receiveResult(pick,
                shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    /** Selects every item in the gallery and presses OK. */
    static CustomGalleryActivity lockAll(Activity locker) throws Exception {
        CustomGalleryActivity gallery = gallery(locker, R.id.btnGalleryPickMul);
        GridView grid = gallery.findViewById(R.id.gridGallery);
        for (int i = 0; i < grid.getCount(); i++) {
            // Each click gets a real view from the adapter so the gallery can mark that item as
            // selected.
            grid.performItemClick(gallery.galleryAdapter.getView(i, null, grid), i, i);
        }
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        return gallery;
    }

    static String count(Activity locker) {
        return ((TextView) locker.findViewById(R.id.textView_locked_Photos)).getText().toString();
    }

    static String snackbar(Activity activity) throws InterruptedException {
        // The snackbar appears after background work, so its text view is awaited first.
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Taps the locked item and presses a button of its dialog; gives the item's path. */
    static String tapItem(Activity locker, int position, int button) {
        GridView grid = locker.findViewById(R.id.gridGallery);
        String path = ((MediaItem) grid.getItemAtPosition(position)).path;
        // A null view is enough here, because the lockers' tap handlers read only the position.
        grid.performItemClick(null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        return path;
    }

    void unlockFirst(Activity locker, String folder) throws Exception {
        String name = new File(tapItem(locker, 0, R.id.imageView_unlock)).getName();
        // After unlocking one of two items, the count drops to "1" once the move is done.
        waitFor(() -> count(locker).equals("1"));
        assertTrue(new File(storage, "Photo and Video Locker/" + name).isFile());
        assertFalse(new File(storage, folder + "/" + name).exists());
        assertTrue(snackbar(locker).contains("unlocked"));
    }

    /** Installs a player for the type on file and content URIs, then presses play on the first item. */
    static Intent play(Activity locker, String type) throws Exception {
        ComponentName player = new ComponentName("org.player", "org.player.Play");
        // Registers a fake viewer that accepts VIEW with the default category for the type on file
        // and content schemes, so resolveActivity finds it and the locker starts it.
        shadowOf(locker.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        filter.addDataType(type);
        shadowOf(locker.getPackageManager()).addIntentFilterForActivity(player, filter);
        String path = tapItem(locker, 0, R.id.imageView_play);
        Intent view = shadowOf(locker).getNextStartedActivity();
        // The started intent must point at the tapped file through a file URI.
        assertEquals(Uri.fromFile(new File(path)), view.getData());
        return view;
    }

    static void deleteSecond(Activity locker) throws Exception {
        String path = tapItem(locker, 1, R.id.imageView_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(locker).equals("1"));
        assertFalse(new File(path).exists());
    }

    Activity lockTwo(int lockerButton, String folder, String... names) throws Exception {
        Activity locker = fromHome(lockerButton);
        assertEquals("0", count(locker));
        // Both files are 1000 bytes, well within the 100000 free blocks set by device.
        File[] files = media(1000, names);
        returnResult(locker, lockAll(locker));
        waitFor(() -> count(locker).equals("2"));
        for (File file : files) {
            // Locking moves each file: the original is gone and a file with the same name sits in
            // the locker's folder.
            assertFalse(file.exists());
            assertTrue(new File(storage, folder + "/" + file.getName()).isFile());
        }
        // Child 0 means the grid is shown, not the empty view.
        assertEquals(0, ((ViewSwitcher) locker.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        return locker;
    }

    @Test
    public void homeScreenButtonsOpenTheirScreens() throws Exception {
        Activity home = PinTest.open(LockerView.class);
        int[] buttons = {R.id.imageView_photolocker, R.id.imageView_videos_locker, R.id.imageView_setting};
        Class<?>[] screens = {PhotoLocker.class, VideoLocker.class, ChangePin.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Each press should start the matching screen, checked in the same order as the
            // arrays.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.imageView_more_app).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    public void twoVideosAreLockedThroughTheGallery() throws Exception {
        lockTwo(R.id.imageView_videos_locker, ".Videos Locker", "a.mp4", "b.mp4");
    }

    @Test
    public void aLockedVideoIsShownThenUnlocked() throws Exception {
        Activity locker = lockTwo(R.id.imageView_videos_locker, ".Videos Locker", "a.mp4", "b.mp4");
        // No viewer is installed yet, so this tap falls back to the toast.
        tapItem(locker, 0, R.id.imageView_play);
        assertEquals("No Media Player Found", ShadowToast.getTextOfLatestToast());
        assertEquals("video/*", play(locker, "video/*").getType());
        unlockFirst(locker, ".Videos Locker");
    }

    @Test
    public void aLockedVideoIsDeletedAfterTheConfirmation() throws Exception {
        deleteSecond(lockTwo(R.id.imageView_videos_locker, ".Videos Locker", "a.mp4", "b.mp4"));
    }

    @Test
    public void singlePickReturnsThePath() throws Exception {
        Activity locker = fromHome(R.id.imageView_videos_locker);
        File[] files = media(1000, "c.mp4");
        CustomGalleryActivity gallery = gallery(locker, R.id.btnGalleryPick);
        GridView grid = gallery.findViewById(R.id.gridGallery);
        grid.performItemClick(null, 0, 0);
        // A single pick returns its choice as "single_path" instead of the "all_path" array.
        assertEquals(files[0].getPath(), shadowOf(gallery).getResultIntent().getStringExtra("single_path"));
        returnResult(locker, gallery);
        // After the single pick, the locker still shows its empty view.
        assertEquals(1, ((ViewSwitcher) locker.findViewById(R.id.viewSwitcher)).getDisplayedChild());
    }

    @Test
    public void galleryRefusesAnEmptySelectionAndShortStorage() throws Exception {
        Activity locker = fromHome(R.id.imageView_videos_locker);
        // The 40000-byte file is large enough that the later low free-space figures refuse it.
        File[] files = media(40000, "d.mp4");
        CustomGalleryActivity gallery = gallery(locker, R.id.btnGalleryPickMul);
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        // Pressing OK with nothing selected gives a toast and leaves the gallery open.
        assertEquals("Nothing is selected", ShadowToast.getTextOfLatestToast());

        // Too little free space for any file, then too little for the selected ones
        int[] freeBlocks = {10, 20};
        String[] messages = {"sorry you do not have sufficient memory !", "Sorry you do not have sufficient storage"};
        for (int i = 0; i < freeBlocks.length; i++) {
            // Replaces the free and available block counts, making the gallery's free-space check
            // fail.
            ShadowStatFs.registerStats(storage, 100000, freeBlocks[i], freeBlocks[i]);
            gallery = lockAll(locker);
            assertEquals(messages[i], snackbar(gallery));
            // The file stays where it was and the gallery stays open after each refusal.
            assertTrue(files[0].exists());
            assertFalse(gallery.isFinishing());
        }
    }

    @Test
    public void galleryButtonsOpenTheHomeScreenAndTheLocker() throws Exception {
        int[] lockers = {R.id.imageView_photolocker, R.id.imageView_videos_locker};
        Class<?>[] screens = {PhotoLocker.class, VideoLocker.class};
        for (int i = 0; i < lockers.length; i++) {
            Activity locker = fromHome(lockers[i]);
            CustomGalleryActivity gallery = gallery(locker, R.id.btnGalleryPickMul);
            // In the gallery, this button opens the screen of the locker that started it.
            gallery.findViewById(R.id.btnGalleryPick).performClick();
            assertEquals(screens[i].getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
            gallery.findViewById(R.id.home_screen).performClick();
            assertEquals(LockerView.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void twoPhotosAreLockedThroughTheGallery() throws Exception {
        lockTwo(R.id.imageView_photolocker, ".Photos Locker", "a.jpg", "b.jpg");
    }

    @Test
    public void aLockedPhotoIsShownThenUnlocked() throws Exception {
        Activity locker = lockTwo(R.id.imageView_photolocker, ".Photos Locker", "a.jpg", "b.jpg");
        assertEquals("image/*", play(locker, "image/*").getType());
        unlockFirst(locker, ".Photos Locker");
    }

    @Test
    public void aLockedPhotoIsDeletedAfterTheConfirmation() throws Exception {
        deleteSecond(lockTwo(R.id.imageView_photolocker, ".Photos Locker", "a.jpg", "b.jpg"));
    }

    @Test
    public void theLockerAndTheGalleryLoadOnceStorageIsGranted() throws Exception {
        String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Storage starts out denied, so the gallery's first load finds nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storagePermissions);
        Activity locker = fromHome(R.id.imageView_videos_locker);
        media(1000, "e.mp4");
        locker.findViewById(R.id.btnGalleryPickMul).performClick();
        CustomGalleryActivity gallery = (CustomGalleryActivity) start(shadowOf(locker).getNextStartedActivityForResult().intent);
        GridView grid = gallery.findViewById(R.id.gridGallery);
        assertEquals(0, grid.getCount());

        // The device lets the app see its storage once the user grants it
        File locked = new File(storage, ".Videos Locker/f.mp4");
        locked.getParentFile().mkdirs();
        locked.createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storagePermissions);
        // Request code 33 is passed to both screens' permission callbacks, as the platform would
        // after the user grants access.
        gallery.onRequestPermissionsResult(33, storagePermissions, granted);
        waitFor(() -> grid.getCount() == 1);
        locker.onRequestPermissionsResult(33, storagePermissions, granted);
        // The locker counts only f.mp4 in its folder; e.mp4 stays in DCIM.
        assertEquals("1", count(locker));
    }

    @Test
    public void galleryKeepsThePhotosWhenTheLockFolderCannotBeMade() throws Exception {
        // A plain file takes the folder's name, so the folder can't be created.
        assertTrue(new File(storage, ".Photos Locker").createNewFile());
        Activity locker = fromHome(R.id.imageView_photolocker);
        File[] files = media(1000, "g.jpg");
        CustomGalleryActivity gallery = lockAll(locker);
        // The wait ends once two dialogs have been shown and the latest has closed.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // The photo is kept in place and the gallery stays open.
        assertTrue(files[0].exists());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void eachLockerClosesItsOwnThumbnailDialog() throws Exception {
        MediaItem item = new MediaItem();
        item.path = media(1000, "h.mp4")[0].getPath();
        ArrayList<MediaItem> items = new ArrayList<>(List.of(item));
        // Two video lockers at once, as when the gallery's "Locked Videos" opens one over another
        VideoLocker first = (VideoLocker) fromHome(R.id.imageView_videos_locker);
        VideoLocker second = (VideoLocker) fromHome(R.id.imageView_videos_locker);
        // The false flag is passed the same way to both lockers' adapters.
        first.adapter.setItems(items, false);
        second.adapter.setItems(items, false);
        // Passes only when every dialog that was shown ends up closed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
