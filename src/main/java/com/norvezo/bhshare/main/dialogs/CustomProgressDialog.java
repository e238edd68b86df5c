/*
 * Loading dialog whose image is a frame animation. The constructor sets the given drawable
 * resource and casts it to AnimationDrawable. Each time the dialog shows, onStart publishes the
 * animation to the static field and starts it.
 */
package com.norvezo.bhshare.main.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvezo.bhshare.R;

/**
 * A message under a frame animation (an animation-list drawable) that runs while the dialog shows.
 * The animation is static so the caller can stop it before dismissing.
 */
public class CustomProgressDialog extends Dialog {

    public static AnimationDrawable mAnimation;

    private AnimationDrawable animation;

    public CustomProgressDialog(Context context, String message, int animationRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_progress);
        ImageView imageView = findViewById(R.id.progress_dialog_img);
        imageView.setImageResource(animationRes);
        // animationRes must be an animation-list drawable, or this cast throws ClassCastException.
        animation = (AnimationDrawable) imageView.getDrawable();
        TextView messageTv = findViewById(R.id.progress_dialog_msg);
        messageTv.setText(message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start overwrites the static field, so it holds only the animation of the most
        // recently shown dialog.
        mAnimation = animation;
        mAnimation.start();
    }
}
