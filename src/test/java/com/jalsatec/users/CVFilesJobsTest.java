/*
 * Tests the CV profile photo and the attached PDF CV, with the app talking to the server at
 * rest.base(). The photo test reads the stored photo bytes over HTTP before and after saving to
 * prove the upload changed them, then samples the centre pixel of the CV screen and of the drawer
 * header. The PDF tests open AttachCVActivity directly after login and register Documents under
 * the authority "documents", so content Uris resolve to files in the cache dir. attach answers the
 * picker with such a Uri and keeps the written file in pdf, so the download can be compared byte
 * for byte.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.jalsatec.users.restbase.rest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** CV jobs 47 (profile photo) and 48 (attached PDF CV). */
public class CVFilesJobsTest extends CVJobsBase {

    /**
     * Reads every byte at url with a plain URL stream outside the app, so the test sees what the
     * server holds.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The colour at the middle of what the image view shows. */
    private static int drawn(ImageView v) {
        // Works only if the view holds a BitmapDrawable, or the cast throws. For the 40×40 red
        // photo the centre pixel is (20, 20).
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** As the README's start runs it: Robolectric's native graphics decode the photo file for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changePhoto() throws Exception {
        String photoUrl = rest.base() + "cv/fotocv/getFotocvM/1001";
        // The stored photo is read before the app runs, so the bytes can be compared after the
        // save.
        byte[] before = read(photoUrl);
        openCV();
        // The photo shown at first must not already be red, or the red checks further down would
        // prove nothing.
        assertNotEquals(Color.RED, drawn(cv.findViewById(R.id.imgUserImg)));
        click(R.id.imgUserImg);
        PhotoActivity photo = start(cv, PhotoActivity.class).get();
        photo.findViewById(R.id.btnSavePhoto).performClick();
        // Saving with no photo chosen is refused with a toast, and the screen stays open.
        assertEquals(context.getString(R.string.photo_pick_first), lastToast());
        photo.findViewById(R.id.btnPickPhoto).performClick();
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File f = new File(context.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A solid red 40×40 PNG is written to the cache and returned as a file Uri in the
            // picker's result.
            Bitmap chosen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            chosen.eraseColor(Color.RED);
            chosen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        photo.findViewById(R.id.btnSavePhoto).performClick();
        // The activity finishes only after saving, so only then is the server's photo compared
        // with the bytes read before.
        waitFor(photo::isFinishing);
        assertFalse(Arrays.equals(before, read(photoUrl)));
        back(cvc, photo);
        // Back on the CV screen the cards reload, and they must show the new photo.
        waitCards();
        assertEquals(Color.RED, drawn(cv.findViewById(R.id.imgUserImg)));
        cv.onBackPressed();
        back(main, cv);
        // Position 0 of main's recycler view is the header holding the user image, which must also
        // show the new photo.
        View header = main.mRecyclerView.getLayoutManager().findViewByPosition(0);
        assertEquals(Color.RED, drawn(header.findViewById(R.id.imgUserImage)));
    }

    /** A document provider as the system picker's: the file at the Uri's path, with its size. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever projection is asked, returns one row with the name and length of
         * the file at the Uri's path. So a size check sees the real length, for example 2097153
         * bytes in the refusal test.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File f = new File(uri.getPath());
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only, and a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every Uri reports application/pdf, matching the type the picker asks for.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * Writes are not supported: they change nothing and return null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Holds the PDF last written by attach, so the download can be compared against it.
     */
    private File pdf;

    /** The attach screen, opened as itself, for a logged-in user who allowed notifications. */
    private ActivityController<AttachCVActivity> openAttach() throws Exception {
        startApp();
        logIn(DEMO, DEMO_PASSWORD);
        // With notifications granted, tapping attach goes straight to the picker;
        // refusedNotificationsStillOpenThePicker denies them to take the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The authority must match the one attach builds its Uris with, or the content Uri would
        // not resolve.
        Robolectric.setupContentProvider(Documents.class, "documents");
        // setup runs the activity through create, start and resume, which starts its first load.
        ActivityController<AttachCVActivity> ac = Robolectric.buildActivity(AttachCVActivity.class).setup();
        // Once the first load's progress dialog is gone, the label shows the prompt given when no
        // CV is attached.
        waitFor(() -> !loading());
        assertEquals(context.getString(R.string.how_attach_cv), text(ac.get(), R.id.lblAttachCV));
        return ac;
    }

    /** Taps "attach" and answers the PDF picker with a PDF of `size` bytes. */
    private void attach(AttachCVActivity a, int size) throws Exception {
        a.findViewById(R.id.btnAttachCV).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", pick.getType());
        pdf = new File(context.getCacheDir(), "cv.pdf");
        byte[] b = new byte[size];
        // The file begins with the 8-byte header %PDF-1.4 and the rest is zeros, so size must be
        // at least 8 or arraycopy throws.
        System.arraycopy("%PDF-1.4".getBytes(), 0, b, 0, 8);
        Files.write(pdf.toPath(), b);
        Uri uri = new Uri.Builder().scheme("content").authority("documents").path(pdf.getPath()).build();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void attachDownloadDelete() throws Exception {
        ActivityController<AttachCVActivity> ac = openAttach();
        attach(ac.get(), 50000);
        // The upload is confirmed by a toast, and the download button appears once the screen has
        // reloaded.
        waitFor(() -> context.getString(R.string.attach_cv_success).equals(lastToast()));
        waitFor(() -> visible(ac.get(), R.id.btnDownloadCV) && !loading());

        ac.get().findViewById(R.id.btnDownloadCV).performClick();
        waitFor(() -> shadowOf(ac.get()).peekNextStartedActivity() != null);
        // Download starts an ACTION_VIEW intent on a URL, and fetching that URL must give back
        // exactly the bytes uploaded.
        Intent view = shadowOf(ac.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(Arrays.equals(Files.readAllBytes(pdf.toPath()), read(view.getDataString())));

        ac.get().findViewById(R.id.btnDeleteAttachCV).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete asks for confirmation first, and the positive button goes ahead.
        assertEquals("¿Seguro que desea eliminar el CV?", message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "CV eliminado con exito".equals(lastToast()));
        // After deletion the download button hides and the label returns to the attach prompt.
        waitFor(() -> !visible(ac.get(), R.id.btnDownloadCV) && !loading());
        assertEquals(context.getString(R.string.how_attach_cv), text(ac.get(), R.id.lblAttachCV));
    }

    @Test
    public void pdfOverTwoMegabytesIsRefused() throws Exception {
        ActivityController<AttachCVActivity> ac = openAttach();
        // 2 * 1024 * 1024 + 1 = 2097153 bytes, one byte over 2 MiB, which the app refuses with a
        // toast.
        attach(ac.get(), 2 * 1024 * 1024 + 1);
        assertEquals("El archivo debe ser menor de 2Mb", lastToast());
        // Recreating reloads the state from the server, and the download button staying hidden
        // shows nothing was stored.
        ac.recreate();
        waitFor(() -> !loading());
        assertFalse(visible(ac.get(), R.id.btnDownloadCV));
    }

    /** A download or a deletion the server refuses is told as an error, and the dialog closes. */
    @Test
    public void refusedDownloadAndDeleteAreTold() throws Exception {
        ActivityController<AttachCVActivity> ac = openAttach();
        attach(ac.get(), 50000);
        waitFor(() -> visible(ac.get(), R.id.btnDownloadCV) && !loading());
        // Expiring sessions after the upload makes both later requests fail.
        server.expireSessions();
        ac.get().findViewById(R.id.btnDownloadCV).performClick();
        waitFor(() -> context.getString(R.string.error_generic).equals(lastToast()) && !loading());
        // Clearing toasts makes sure the delete check cannot pass on the download's error toast.
        ShadowToast.reset();
        ac.get().findViewById(R.id.btnDeleteAttachCV).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> lastToast() != null);
        assertEquals(context.getString(R.string.error_generic), lastToast());
        // A refused delete leaves the CV attached, so the download button stays.
        assertTrue(visible(ac.get(), R.id.btnDownloadCV));
    }

    /** On Android 13 and later, refusing notifications still lets the user pick the PDF. */
    @Test
    public void refusedNotificationsStillOpenThePicker() throws Exception {
        ActivityController<AttachCVActivity> ac = openAttach();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ac.get().findViewById(R.id.btnAttachCV).performClick();
        // Once denied, tapping attach asks for the permission with request code 1 instead of
        // opening the picker.
        assertEquals(1, shadowOf(ac.get()).getLastRequestedPermission().requestCode);
        // The refusal is delivered by hand with the same code 1, and the activity must then start
        // the PDF picker anyway.
        ac.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("application/pdf", shadowOf(ac.get()).getNextStartedActivity().getType());
    }
}
