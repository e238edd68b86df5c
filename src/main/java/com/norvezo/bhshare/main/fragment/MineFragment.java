/*
 * Builds the profile screen, which shows the user's name and phone, the app version and the saved
 * MCU address, and offers logout and cache clearing. onCreateView inflates and scales the layout,
 * then wires the widgets in initView and the logout button in myOnClick. onResume runs after that,
 * so the views it writes to are already bound. State is shared outside the fragment: the MCU
 * address is kept in preferences under "InputMCUIP", the user comes from the
 * CloudLessonMessageLoop singleton, and static push, upload and connection fields on HomeFragment
 * decide whether logout may proceed.
 */
package com.norvezo.bhshare.main.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.activity.LoginActivity;
import com.norvezo.bhshare.main.dialogs.CommonDialog;
import com.norvezo.bhshare.main.model.bean.UserModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.DeleteFilesUtils;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.utils.ToastUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

public class MineFragment extends BaseFragment {

    private static final String TAG = "MineFragment";
    private Button mLogOut;
    private TextView mUserNameTv;
    private TextView mUserPhoneTv;
    private TextView mPlayerName;
    private TextView mVersonName;
    private TextView mcu_ip;
    private RelativeLayout bh101_ip;

    /**
     * Flag that mHandler resets to false whenever it handles any message.
     */
    private boolean isExit;

    /**
     * Handler with no explicit Looper; every message it receives only clears isExit.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment system adds the view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Screen-adaptation scaling is applied to the whole tree before initView looks up
        // children, so listeners see views that are already resized.
        ScreenAdapterTools.getInstance().loadView(view);
        initView(view);
        myOnClick();
        return view;
    }
    private Button mTestLoadingButton;

    @Override
    protected void initEvent() {

    }

    private UserModel userModel;

    @Override
    public void onResume() {
        super.onResume();
        // The user is read again on every resume, so a model set while the fragment was hidden
        // appears on return.
        UserModel model = CloudLessonMessageLoop.getInstance().getUserModel();
        // With no model the labels keep whatever they showed before, which is the layout defaults
        // until a user is first loaded.
        if (model == null) {
        } else {
            userModel = model;
            mUserPhoneTv.setText(userModel.getNew_user_phone());
            mUserNameTv.setText(userModel.getNew_user_name());
        }
        // The role label is set to "student" on every resume, whatever the loaded model holds.
        mPlayerName.setText("学生");
    }

    private void initView(View view) {

        mLogOut = (Button) view.findViewById(R.id.button_mine_about);
        mUserNameTv = (TextView) view.findViewById(R.id.name_txt);
        mUserPhoneTv = (TextView) view.findViewById(R.id.input_stuortea_id_mine);
        mPlayerName = (TextView) view.findViewById(R.id.player_text_set);
        mVersonName = (TextView) view.findViewById(R.id.verson_name_tv);
        mcu_ip = (TextView) view.findViewById(R.id.mcu_ip);
        bh101_ip = (RelativeLayout) view.findViewById(R.id.bh101_ip);
        // Shows the saved MCU address, or an empty label when the key has never been written.
        mcu_ip.setText(PreferenceUtils.getString(mContext, "InputMCUIP", ""));
        // Writes the displayed text back under the same key, so after first launch the key exists
        // and holds "" if nothing was saved.
        PreferenceUtils.putString(mContext, "InputMCUIP", mcu_ip.getText() + "");
        bh101_ip.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // The builder is final so the confirm listener can read its EditText when the
                // button is tapped.
                final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(getActivity());
                builder
                        .setTitle("请输入MCU地址")
                        .setPlaceholder("如：192.168.15.1")
                        .setInputType(InputType.TYPE_CLASS_TEXT)
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .addAction("确定", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                Editable text = builder.getEditText().getText();
                                if ((text + "").equals("在此输入MCU地址") || (text + "").equals("")) {
                                    ToastUtils.showToast(mContext,"输入的MCU地址不合理");
                                }else{
                                    Log.d(TAG, "onClick: 发送成功");
                                    // The address is persisted before connecting, so the next
                                    // initView shows it even if HomeFragment.connectBox fails.
                                    PreferenceUtils.putString(mContext, "InputMCUIP", text + "");
                                    HomeFragment.connectBox(mContext, text + "");
                                    mcu_ip.setText(text + "");
                                    dialog.dismiss();
                                }
                            }
                        })
                        .show();
            }
        });
        mVersonName.setText("版本号：V" + getVersionName(mContext));
        view.findViewById(R.id.clean_history_tv).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // Logs the current class id from the MQTT loop; the dialog below does not depend
                // on it.
                Log.d(TAG, "onClick: " + MQTTMessageLoop.me().currentClassId);
                new QMUIDialog.MessageDialogBuilder(mContext)
                        .setTitle("历史课程清除")
                        .setMessage("该操作将清除历史课程数据以及下载资料，是否继续")
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .addAction("继续", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                // Target directory is "EasyShow" at the root of shared external
                                // storage, the folder whose files this action deletes.
                                String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EasyShow";
                                DeleteFilesUtils.delete(mContext, imageDir);
                                // Unsubscribes from lesson messages before clearing the stored
                                // lesson.
                                CloudLessonMessageLoop.getInstance().lessonUnsubscribe();
                                CloudLessonMessageLoop.getInstance().clearLesson();
                                showMsg("清除缓存成功");
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Button that opens a sample upload-failure dialog.
        mTestLoadingButton = (Button) view.findViewById(R.id.button_mine_test);
        mTestLoadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTestPicFallDialog();
            }
        });
    }

    /**
     * Shows a two-button CommonDialog titled "answer upload failed". Both the resubmit and the
     * cancel handler only dismiss it.
     */
    private void showTestPicFallDialog() {
        final CommonDialog dialog = new CommonDialog(mContext);
        dialog.setMessage("请重新提交或者取消").setTitle("答案上传失败!")
                .setSingle(false).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {//重新提交
                dialog.dismiss();
            }

            @Override
            public void onNegtiveClick() {//取消
                dialog.dismiss();
            }
        }).show();
    }


    private void myOnClick() {
        mLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks are ordered: an active screen or camera push blocks logout first, then an
                // active video or file upload. Only when all four HomeFragment flags are false
                // does the session get torn down.
                if (HomeFragment.isPushScreen || HomeFragment.isPushCamera) {
                    showMsg("请结束投屏后再退出登录");
                } else if (HomeFragment.isUploadVideo || HomeFragment.isUploadFile) {
                    showMsg("请等待文件传输完成后再退出登录");
                } else {
                    // Blanks the saved user model so no stored user is available at the next
                    // start.
                    PreferenceUtils.putString(getActivity(), "NewUserModel", "");
                    MQTTMessageLoop.me().clearData();
                    // The session is torn down in this order: MQTT data is cleared, the client
                    // disconnects and lastMsg is reset.
                    MQTTClient.me().disConnect();
                    MQTTMessageLoop.me().lastMsg = "";
                    // The static connection is disconnected and then nulled, so later code that
                    // checks it for null treats the box as disconnected.
                    if (HomeFragment.connection != null){
                        HomeFragment.connection.disconnect();
                        HomeFragment.connection = null;
                    }
                    // LoginActivity is started with a plain intent and no flags; this fragment
                    // does not finish the current activity.
                    Intent LogOutIntend = new Intent(mActivity, LoginActivity.class);
                    startActivity(LogOutIntend);
                }
            }
        });
    }

    private String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_mine;
    }

}
