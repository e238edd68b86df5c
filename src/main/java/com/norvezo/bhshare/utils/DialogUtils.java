/*
 * Builds and shows a full-width dialog that holds an optional title above one picture. A remote
 * picture goes to Glide. A local one is decoded here: first only its bounds are read, then it is
 * decoded again with a power-of-two sample size chosen against the screen width, so a large photo
 * is never loaded at full size. The dialog closes on a tap on the picture or outside it. A missing
 * local file throws before any dialog is built.
 */
package com.norvezo.bhshare.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DialogUtils {

    /**
     * Shows an image in a dialog with the title above it; a tap on the image closes the dialog.
     * path is a local file (FileNotFoundException when it is missing) or an http URL.
     */
    public static void showCompleteDialog(Context context, String path, String title) throws FileNotFoundException {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The screen width in pixels is the limit that the sampling loop below works against.
        int maxSize = context.getResources().getDisplayMetrics().widthPixels;
        if (path.startsWith("http")) {
            Glide.with(context).load(path).into(imageView);
        } else {
            // Opening the file first makes a missing file throw FileNotFoundException here, before
            // any layout or dialog exists.
            FileInputStream in = new FileInputStream(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Big photos are sampled down to about the screen width.
            options.inSampleSize = 1;
            // Doubles while the next halving still reaches the screen width. A 4000px photo on a
            // 1080px screen goes to 2 because 2000 ≥ 1080, then stops because 1000 < 1080. It is
            // decoded 2000px wide, never narrower than the screen.
            while (options.outWidth / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The stream is still at its start here, because the bounds pass read the file through
            // its path, not through this stream.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null bitmap, such as from a file that is not an image, leaves the view empty
            // instead of throwing.
            imageView.setImageBitmap(bitmap);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView titleTv = new TextView(context);
            titleTv.setText(title);
            titleTv.setTextColor(Color.BLACK);
            titleTv.setTextSize(16);
            titleTv.setGravity(Gravity.CENTER);
            titleTv.setPadding(20, 20, 20, 20);
            layout.addView(titleTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The image click listener captures this dialog, so it must exist before the listener is
        // set.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is sized after show(), so the full width replaces the dialog's default
            // width, and the height follows the title and picture.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
