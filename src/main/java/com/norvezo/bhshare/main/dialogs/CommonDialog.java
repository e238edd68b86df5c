/*
 * Reusable confirm dialog. The constructor inflates the layout, caches its views, hides the title
 * and routes both buttons to whatever OnClickBottomListener is set at click time. The setters
 * return the dialog, so calls can be chained before show().
 */
package com.norvezo.bhshare.main.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvezo.bhshare.R;

/**
 * Title, message and 确定/取消 buttons; setSingle(true) keeps only 确定. The buttons only report
 * to the listener, which dismisses the dialog itself.
 */
public class CommonDialog extends Dialog {

    private TextView titleTv;
    private TextView messageTv;
    private Button positiveBt;
    private Button negativeBt;
    private View divider;
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context);
        // This must come before setContentView, because the window refuses feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        titleTv = findViewById(R.id.common_dialog_title);
        messageTv = findViewById(R.id.common_dialog_message);
        positiveBt = findViewById(R.id.common_dialog_positive);
        negativeBt = findViewById(R.id.common_dialog_negative);
        divider = findViewById(R.id.common_dialog_divider);
        titleTv.setVisibility(View.GONE);
        positiveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing and the dialog stays open.
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        negativeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
    }

    public CommonDialog setMessage(String message) {
        messageTv.setText(message);
        return this;
    }

    /**
     * A String argument picks this overload; Dialog's own setTitle(CharSequence) sets the window
     * title instead, which FEATURE_NO_TITLE keeps hidden. A null or empty title hides the title
     * view again.
     */
    public CommonDialog setTitle(String title) {
        titleTv.setText(title);
        titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setSingle(boolean isSingle) {
        negativeBt.setVisibility(isSingle ? View.GONE : View.VISIBLE);
        // The divider goes with the negative button, so single mode shows only the positive
        // button.
        divider.setVisibility(isSingle ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
