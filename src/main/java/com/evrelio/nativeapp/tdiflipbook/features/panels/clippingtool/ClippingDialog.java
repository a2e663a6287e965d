/*
 * Shows a captured clipping of a book page in a dialog, together with the page's web link. The
 * user can save the clipping to the gallery, share it, print it, or copy the link. The constructor
 * builds the whole dialog and wires every button, and each listener closes over the bitmap, page
 * number and activity. Nothing appears until show() is called. Save and Share first check the
 * storage write permission. When it is missing, they hand the bitmap to the CallBack and request
 * the permission instead of writing anything.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.print.PrintHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClippingDialog {

    /**
     * Created at the end of the constructor; both show() and the Close button use it.
     */
    private AlertDialog dialog;

    public ClippingDialog(final Activity context, final BookInfo info, final int pageNumber, final Bitmap bitmap, final CallBack callBack) {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = context.getLayoutInflater();
        // Each id looked up below must exist in this layout, or findViewById returns null and the
        // first use of that view fails.
        View dialogView = inflater.inflate(R.layout.clipping_capture_dialog, null);

        final ImageButton btnShare =    (ImageButton) dialogView.findViewById(R.id.btn_share);
        final ImageButton btnSave =     (ImageButton) dialogView.findViewById(R.id.btn_save);
        final ImageButton btnPrint =    (ImageButton) dialogView.findViewById(R.id.btn_print);
        final Button btnClose =         (Button)      dialogView.findViewById(R.id.button2);

        final ImageView snapImage =     (ImageView) dialogView.findViewById(R.id.snap_image);
        final TextView linkText =       (TextView)  dialogView.findViewById(R.id.textView5);

        // Derives the page link from the files URL as the share link does: ".../files/" (a V100
        // book's own folder ".../") becomes ".../index.html", and the page number goes in the
        // query string.
        String linkStr = info.getFlipbookFilesUrl().replace("files/", "") + "index.html?page=" + pageNumber;

        // For example, a files URL ".../book/files/" with page 7 shows
        // ".../book/index.html?page=7"; replace() removes every "files/" in the URL, not just the
        // last one.
        linkText.setText(linkStr);

        snapImage.setImageBitmap(bitmap);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission nothing is written: the bitmap goes to
                // callBack.saveTempBitmap and the system prompt is requested with code 12. Its
                // answer arrives in the activity's onRequestPermissionsResult, not in this dialog.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    callBack.saveTempBitmap(bitmap);
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            12);
                } else {
                    // The title carries the local time to the second, so two saves within the same
                    // second get the same title.
                    String title = "Flipbook Clipping " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    // Writes the bitmap into the device's image store, with the title above and
                    // "Clipping" as its description.
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, "Clipping");

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);

                    alert.setMessage("Image saved to gallery").setTitle("Saved");
                    alert.setCancelable(true);
                    // The OK button has nothing to do, because AlertDialog dismisses itself after
                    // the click.
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same permission branch and request code 12 as Save, so the two callback
                // methods are the only way to tell a pending share from a pending save.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    callBack.saveShareBitmap(bitmap);
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            12);
                } else {
                    String title = "Flipbook Clipping " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    // insertImage returns null when the insert fails, which Uri.parse below would
                    // not accept, so that case is reported instead of shared.
                    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, "Clipping");
                    if (path == null) {
                        Toast.makeText(context, "Unable to share image", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri bitmapUri = Uri.parse(path);

                    // Shares the media-store URI as a stream instead of the bitmap itself, so the
                    // receiving app reads the stored image.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                    shareIntent.setType("image/jpeg");

                    // The chooser lets the user pick the target app each time.
                    context.startActivity(Intent.createChooser(shareIntent, "Flipbook Clipping"));
                }
            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing needs no storage permission, because PrintHelper sends the bitmap
                // straight to the system print flow; SCALE_MODE_FIT scales it to fit the page
                // without cropping.
                PrintHelper helper = new PrintHelper(context);
                helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                helper.printBitmap("Flipbook Clipping " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()), bitmap);
            }
        });

        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the displayed text, the link built above.
                ClipData clip = ClipData.newPlainText("Link", linkText.getText());
                clipboard.setPrimaryClip(clip);

                // Let the user know
                Toast.makeText(context, "Link Copied", Toast.LENGTH_SHORT).show();
            }
        });

        // The view must be set before create() so that the built dialog contains it.
        dialogbuilder.setView(dialogView);
        this.dialog = dialogbuilder.create();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when clicked, which is after create() above has set it.
                dialog.dismiss();
            }
        });
    }

    /**
     * The owner must call this, because the constructor never shows the dialog; every call shows
     * the same dialog instance.
     */
    public void show() {
        this.dialog.show();
    }

    /**
     * Implemented by the owner to receive the bitmap while the storage permission is still
     * missing; saveTempBitmap is called from Save and saveShareBitmap from Share.
     */
    public interface CallBack {
        void saveShareBitmap(Bitmap bitmap);
        void saveTempBitmap(Bitmap bitmap);
    }

}
