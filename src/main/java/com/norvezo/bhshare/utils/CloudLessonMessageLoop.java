/*
 * Turns lesson notifications that arrive over MQTT into entries of one shared, in-memory message
 * feed, and announces each change to the rest of the app with a broadcast Intent. setLessonData
 * subscribes the client to eight lesson and class topics. The callback returned by
 * getMqttDataCallback routes each payload by topic to a handler, which parses the JSON with Gson
 * or org.json, appends a ClassNowDates entry to classMsgList and sends a matching RECEIVE_*
 * broadcast. The handlers read state that must be set beforehand: the app context, the current
 * user and the current lesson; they also update the public quick-answer and group fields.
 * Discussion countdowns run on a Handler that lowers the stored time once per second, and a lesson
 * ends with lessonUnsubscribe followed by clearLesson, because unsubscribing needs the lesson
 * model that clearing sets to null.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norvezo.bhshare.main.model.bean.BulletModel;
import com.norvezo.bhshare.main.model.bean.ClassNowDates;
import com.norvezo.bhshare.main.model.bean.ClassSendDataFile;
import com.norvezo.bhshare.main.model.bean.DiscussModel;
import com.norvezo.bhshare.main.model.bean.ExamNoticeModel;
import com.norvezo.bhshare.main.model.bean.GroupDate;
import com.norvezo.bhshare.main.model.bean.LessonModel;
import com.norvezo.bhshare.main.model.bean.QuizNoticeModel;
import com.norvezo.bhshare.main.model.bean.SubjectModel;
import com.norvezo.bhshare.main.model.bean.UserModel;
import com.norvezo.bhshare.utils.cloudLessonMqtt.MQTTClient;
import com.norvezo.bhshare.utils.cloudLessonMqtt.MQTTDataCallback;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. The constants below are the feed entry types stored on ClassNowDates and
 * the Intent actions it broadcasts, so receivers must register with these exact action strings.
 */
public class CloudLessonMessageLoop {
    public static final String BASE_URL = "http://lesson-server.example";
    public static final String MSG_TYPE_SHARE_SOURCE = "MSG_TYPE_SHARE_SIGNAL";
    public static final String MSG_TYPE_DOWN_FILE = "MSG_TYPE_DOWN_FILE";
    public static final String MSG_TYPE_FAST_QUS = "MSG_TYPE_FAST_QUS";
    public static final String MSG_TYPE_TEACHER_ASK = "MSG_TYPE_TEACHER_ASK";

    public static final String MSG_TYPE_TEST_START = "MSG_TYPE_TEST_START";
    public static final String MSG_TYPE_TEST_END = "MSG_TYPE_TEST_END";
    public static final String MSG_TYPE_TEST_ANSWER = "MSG_TYPE_TEST_ANSWER";

    public static final String MSG_TYPE_CHECKIN = "MSG_TYPE_CHECKIN";

    public static final String MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER = "MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER";
    public static final String MSG_TYPE_BARRAGE_FROM_MYSELF = "MSG_TYPE_BARRAGE_FROM_MYSELF";
    public static final String MSG_TYPE_DISCUSS = "MSG_TYPE_DISCUSS";

    public static final String RECEIVE_SHARE_SOURCE_EVENT = "RECEIVE_SHARE_SOURCE_EVENT";
    public static final String RECEIVE_CLASS_GROUP_UPDATE = "RECEIVE_CLASS_GROUP_UPDATE";
    public static final String RECEIVE_CLASS_MSG_BARRAGE = "RECEIVE_CLASS_MSG_BARRAGE";
    public static final String RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT = "RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT";
    public static final String RECEIVE_FAST_ANSWER_EVENT = "RECEIVE_FAST_ANSWER_EVENT";
    public static final String RECEIVE_FAST_ANSWER_EVENT_END = "RECEIVE_FAST_ANSWER_EVENT_END";
    public static final String RECEIVE_DOWN_FILE_EVENT = "RECEIVE_DOWN_FILE_EVENT";
    public static final String RECEIVE_TEACHER_QUSTION_EVENT = "RECEIVE_TEACHER_QUSTION_EVENT";
    public static final String RECEIVE_TEACHER_ASK_EVENT = "RECEIVE_TEACHER_ASK_EVENT";
    public static final String RECEIVE_TESET_END_EXAM_EVENT = "RECEIVE_TESET_END_EXAM_EVENT";
    public static final String RECEIVE_TEACHER_ANSWER_EVENT = "RECEIVE_TEACHER_ANSWER_EVENT";
    public static final String RECEIVECLASSSTATUSEVENT = "receiveClassStatusEvent";
    public static final String RECEIVECLASSCHECKINEVENT = "receiveClassCheckInEvent";
    public static final String RECEIVE_UPDATE_LESSON_LIST = "RECEIVE_UPDATE_LESSON_LIST";
    public static final String RECEIVE_CLASS_DOWN = "RECEIVE_CLASS_DOWN";
    public static final String RECEIVE_CLASS_MSG_DISCUSS = "RECEIVE_CLASS_MSG_DISCUSS";
    public static final String RECEIVE_CLASS_MSG_DISCUSS_TIMER = "RECEIVE_CLASS_MSG_DISCUSS_TIMER";
    public static final String RECEIVE_CHANGE_GROUP_EVENT = "RECEIVE_CHANGE_GROUP_EVENT";
    public static final String RECEIVE_RECEIVE_ADD_CLASS_EVENT = "RECEIVE_RECEIVE_ADD_CLASS_EVENT";
    public static final String RECEIVE_UPLOAD_CLASS_STUDENT_PIC_EVENT = "RECEIVE_UPLOAD_CLASS_STUDENT_PIC_EVENT";
    public static final String RECEIVE_DISCUSS_EVENT = "RECEIVE_DISCUSS_EVENT";
    /**
     * Set by setLessonData and cleared by clearLesson. Each topic handler reads ids or the teacher
     * name from it, so it must be set before lesson messages arrive.
     */
    private LessonModel lessonModel;
    private SubjectModel subjectModel;
    /**
     * Its getNew_user_id value is compared with the ids in discussion, group and quiz payloads to
     * decide whether a notice concerns this user.
     */
    private UserModel userModel;
    /**
     * Every handler broadcasts through this context, so setAppContext must be called before the
     * first MQTT message is delivered.
     */
    private Context mContext;
    /**
     * Created by the no-argument Handler constructor during field initialisation, so it is bound
     * to the Looper of the thread that first calls getInstance. It acts only on what == 9
     * countdown ticks.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Feed in arrival order. Countdown messages refer to entries by index; this class only appends
     * to the list and clears it in clearLesson, which also cancels the countdowns.
     */
    private ArrayList<ClassNowDates> classMsgList = new ArrayList<>();
    /**
     * True only after a finished race (type 3, status 2) whose first responder is this user. It is
     * reset to false when another user wins or by clearLesson.
     */
    public boolean isGetFastAns = false;
    /**
     * True from a race-start notice until the race-end notice or clearLesson.
     */
    public boolean fastAnsStatus = false;
    /**
     * Id of the latest type-3 quiz notice, whatever its status.
     */
    public String raceId = "";
    /**
     * Id and code of the group this user was last placed in by a group update.
     */
    public String groupId = "";
    public String groupCode = "";

    /**
     * Holds the loop only through a WeakReference, so the handler itself keeps no strong reference
     * to it. Ticks that arrive after the loop has been collected are ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CloudLessonMessageLoop> mLoop;

        private MyHandler(CloudLessonMessageLoop messageLoop) {
            mLoop = new WeakReference<>(messageLoop);
        }

        @Override
        public void handleMessage(Message msg) {
            CloudLessonMessageLoop theLoop = mLoop.get();
            if (theLoop != null) {
                // 讨论倒计时：每秒减一并通知界面刷新
                if (msg.what == 9) {
                    // Index of the entry that startDiscuss created. The range check drops ticks
                    // whose entry no longer exists, for example after the list has been cleared.
                    int position = msg.getData().getInt("position");
                    if (position < theLoop.classMsgList.size() && position >= 0){
                        ClassNowDates nowDates = theLoop.classMsgList.get(position);
                        // The remaining time is kept on the entry as a decimal string and must
                        // parse as an int, or parseInt throws. Example: a duration of "60" becomes
                        // "59" on the first tick, one second after the discussion starts, and
                        // reaches "0" on the sixtieth tick; after that no further tick is
                        // scheduled.
                        int time = Integer.parseInt(nowDates.getDisCussTime());
                        if (time>0){
                            time--;
                            nowDates.setDisCussTime(String.valueOf(time));
                            theLoop.mContext.sendBroadcast(new Intent(RECEIVE_CLASS_MSG_DISCUSS_TIMER));
                            // A fresh Message is built for each tick because the Looper recycles
                            // the message being handled once handleMessage returns.
                            Message message = new Message();
                            message.what = 9;
                            message.getData().putInt("position", position);
                            theLoop.mHandler.sendMessageDelayed(message, 1000);
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    private static CloudLessonMessageLoop loop;


    /**
     * Private; the instance is obtained through getInstance.
     */
    private CloudLessonMessageLoop() {

    }

    /**
     * Creates the single instance lazily on the first call. Later calls return the same object, so
     * all screens share one feed and one set of flags.
     */
    public static CloudLessonMessageLoop getInstance() {
        if (loop == null) {
            synchronized (CloudLessonMessageLoop.class) {
                if (loop == null) {
                    loop = new CloudLessonMessageLoop();
                }
            }
        }
        return loop;
    }

    /**
     * Stores the context used for every broadcast and toast. The singleton keeps it, so pass a
     * context that lives as long as the loop does.
     */
    public void setAppContext(Context context) {
        this.mContext = context;
    }

    /**
     * Routes by substring match on the topic. The checks are independent ifs, so a topic matching
     * several patterns would run each matching handler, and payloads on unmatched topics are
     * ignored.
     */
    private MQTTDataCallback mqttDataCallback = new MQTTDataCallback() {
        @Override
        public void returnData(String topic, String jsondata) {
            if (topic.contains("info/lesson/quizNotice/")) {
                quizNotice(jsondata);//1 指定提问，2 随机点名，3 抢答
            }
            if (topic.contains("info/lesson/addScreenBullet/")) {
                addBullet(jsondata);
            }
            if (topic.contains("info/lesson/screenBulletStatusUpdate/")) {
                bulletStatus(jsondata);
            }
            if (topic.contains("info/lesson/examNotice/")) {
                getExamById(jsondata);
            }
            if (topic.contains("info/lesson/share/")) {
                lessonShare(jsondata);
            }
            if (topic.contains("info/lesson/groupUpdate/")) {
                groupUpdate(jsondata);
            }
            if (topic.contains("info/lesson/startDiscuss/")) {
                startDiscuss(jsondata);
            }
            // The class-level topic is keyed by class id, not lesson id. It sends both the
            // lesson-list refresh and class-down broadcasts, then shows a toast saying the class
            // is over; the feed and subscriptions are left unchanged.
            if (topic.contains("info/class/classLessonUpdate/")) {
                mContext.sendBroadcast(new Intent(CloudLessonMessageLoop.RECEIVE_UPDATE_LESSON_LIST));
                mContext.sendBroadcast(new Intent(CloudLessonMessageLoop.RECEIVE_CLASS_DOWN));
                ToastUtils.showToast(mContext, "已下课!");
            }
        }
    };

    /**
     * Adds a discussion entry only when this user's id is in the payload's user id list, and the
     * break stops at the first match, so a duplicated id still adds just one entry. The entry
     * starts at the payload duration, and the first countdown tick is queued one second later with
     * the new entry's index, size minus one. Users who are not listed get no entry and no
     * broadcast.
     */
    private void startDiscuss(String jsondata) {
        DiscussModel discussModel = new Gson().fromJson(jsondata, DiscussModel.class);
        for (int i = 0; i < discussModel.getUserIds().size(); i++) {
            if (discussModel.getUserIds().get(i).equals(userModel.getNew_user_id())) {
                ClassNowDates now = new ClassNowDates();
                now.setClassId(lessonModel.getData().getId());
                now.setName(lessonModel.getData().getTeacherName());
                now.setTeacherMsg(true);
                now.setDisCussTime(discussModel.getDuration());
                now.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
                now.setMsgTitle("讨论主题："+discussModel.getName());
                now.setMsgType(MSG_TYPE_DISCUSS);
                classMsgList.add(now);
                mContext.sendBroadcast(new Intent(RECEIVE_CLASS_MSG_DISCUSS));
                Message message = new Message();
                message.what = 9;
                message.getData().putInt("position", classMsgList.size()-1);
                mHandler.sendMessageDelayed(message, 1000);
                break;
            }
        }
    }

    /**
     * Searches every group for this user and reacts only to the first containing group whose id
     * differs from groupId, returning right after. A group equal to the stored groupId is skipped
     * and the search continues, so an unchanged assignment produces no entry and no broadcast.
     */
    private void groupUpdate(String jsondata) {
        GroupDate groupDate = new Gson().fromJson(jsondata, GroupDate.class);
        for (int i = 0; i < groupDate.getLessonGroups().size(); i++) {
            GroupDate.LessonGroupsBean bean = groupDate.getLessonGroups().get(i);
            for (int h = 0; h < bean.getUserList().size(); h++) {
                if (bean.getUserList().get(h).getId().equals(userModel.getNew_user_id())) {
                    if (groupId != null && !groupId.equals(bean.getId())) {
                        // Cancels every pending discussion countdown tick, not only those tied to
                        // the old group, so running timers stop at their current value.
                        mHandler.removeMessages(9);
                        ClassNowDates now = new ClassNowDates();
                        now.setName(lessonModel.getData().getTeacherName());
                        now.setClassId(lessonModel.getData().getId());
                        now.setMsgTitle("小组变化通知:" + "你已被分到 " + bean.getName());
                        now.setTeacherMsg(true);
                        now.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
                        now.setMsgType(CloudLessonMessageLoop.MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER);
                        classMsgList.add(now);
                        // Stored before the broadcast, so receivers that read groupId and
                        // groupCode see the new group.
                        groupId = bean.getId();
                        groupCode = bean.getCode();
                        mContext.sendBroadcast(new Intent(RECEIVE_CLASS_GROUP_UPDATE));
                        return;
                    }
                }
            }
        }
    }

    private void lessonShare(String jsondata) {
        ClassSendDataFile sendDataFile = new Gson().fromJson(jsondata, ClassSendDataFile.class);
        for (int i = 0; i < sendDataFile.getFileList().size(); i++) {
            // A file whose URL contains ".txt" is skipped; the files after it are still added. The
            // broadcast below is sent even when nothing was added.
            if (sendDataFile.getFileList().get(i).getUrl().contains(".txt")) {
                continue;
            }
            ClassNowDates classNowDates = new ClassNowDates();
            classNowDates.setClassId(lessonModel.getData().getId());
            classNowDates.setMsgType(MSG_TYPE_DOWN_FILE);
            // Every entry added from one payload carries the same classFileId, the id of the share
            // itself.
            classNowDates.setClassFileId(sendDataFile.getId());
            classNowDates.setName(sendDataFile.getUserName());
            classNowDates.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
            classNowDates.setTeacherMsg(true);
            // The title is the file name and the file type joined with no separator.
            classNowDates.setMsgTitle(sendDataFile.getFileList().get(i).getFileName() + sendDataFile.getFileList().get(i).getFileType());
            classNowDates.setMsgDataFileUrl(sendDataFile.getFileList().get(i).getUrl());
            classNowDates.setMsgDataFileType(sendDataFile.getFileList().get(i).getType());
            classNowDates.setFileReportTime(sendDataFile.getFileList().get(i).getFileReportTime());
            classMsgList.add(classNowDates);
        }
        mContext.sendBroadcast(new Intent(RECEIVE_DOWN_FILE_EVENT));
    }


    /**
     * Maps exam status 1, 2 and 3 to start, end and answer-release entries, each with its own
     * broadcast; any other status adds nothing and sends nothing. All three entries carry the
     * exam's subject id as testId as well as the exam id.
     */
    private void getExamById(String jsondata) {
        ExamNoticeModel nowExamModel = new Gson().fromJson(jsondata, ExamNoticeModel.class);
        switch (nowExamModel.getExam().getStatus()) {
            case 1://1 开始 2 结束 3 答案发布
                ClassNowDates nowDates = new ClassNowDates();
                nowDates.setTeacherMsg(true);
                nowDates.setName(lessonModel.getData().getTeacherName());
                nowDates.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
                nowDates.setClassId(lessonModel.getData().getId());
                nowDates.setMsgType(CloudLessonMessageLoop.MSG_TYPE_TEST_START);
                nowDates.setTestId(nowExamModel.getExam().getSubjectId());
                nowDates.setExamNoticeModelId(nowExamModel.getExam().getId());
                nowDates.setMsgTitle("发起课堂测试，点击进入");
                classMsgList.add(nowDates);
                mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_QUSTION_EVENT));
                break;
            case 2:
                ClassNowDates answerDate = new ClassNowDates();
                answerDate.setTeacherMsg(true);
                answerDate.setName(lessonModel.getData().getTeacherName());
                answerDate.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
                answerDate.setClassId(lessonModel.getData().getId());
                answerDate.setMsgType(CloudLessonMessageLoop.MSG_TYPE_TEST_END);
                answerDate.setMsgTitle("课堂测试已结束");
                answerDate.setTestId(nowExamModel.getExam().getSubjectId());
                answerDate.setExamNoticeModelId(nowExamModel.getExam().getId());
                classMsgList.add(answerDate);
                mContext.sendBroadcast(new Intent(RECEIVE_TESET_END_EXAM_EVENT));
                break;
            case 3:
                ClassNowDates endDate = new ClassNowDates();
                endDate.setTeacherMsg(true);
                endDate.setName(lessonModel.getData().getTeacherName());
                endDate.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
                endDate.setClassId(lessonModel.getData().getId());
                endDate.setMsgType(CloudLessonMessageLoop.MSG_TYPE_TEST_ANSWER);
                endDate.setTestId(nowExamModel.getExam().getSubjectId());
                endDate.setExamNoticeModelId(nowExamModel.getExam().getId());
                endDate.setMsgTitle("课堂测试答案发布，点击进入");
                classMsgList.add(endDate);
                mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_ANSWER_EVENT));
                break;
        }
    }

    /**
     * Appends a barrage line from another participant, marked as not from the teacher, with the
     * sender name and content taken from the payload. The lesson id is read back through
     * getInstance, which returns this same singleton.
     */
    private void addBullet(String jsondata) {
        BulletModel.DataBean.ListBean listBean = new Gson().fromJson(jsondata, BulletModel.DataBean.ListBean.class);
        ClassNowDates classNowDates = new ClassNowDates();
        classNowDates.setTeacherMsg(false);
        classNowDates.setName(listBean.getUserName());
        classNowDates.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
        classNowDates.setClassId(CloudLessonMessageLoop.getInstance().getLessonData().getData().getId());
        classNowDates.setMsgTitle(listBean.getContent());
        classNowDates.setMsgType(CloudLessonMessageLoop.MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER);
        classMsgList.add(classNowDates);
        mContext.sendBroadcast(new Intent(RECEIVE_CLASS_MSG_BARRAGE));
    }

    /**
     * Reduces the status to 0 or 1: 0 stays 0, and any other integer, such as 2, becomes 1. A
     * payload without an integer status throws JSONException, which is caught here, so neither the
     * model nor any listener is updated.
     */
    private void bulletStatus(String jsondata) {
        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            int status = jsonObject.getInt("status");
            if (status == 0) {
                lessonModel.getData().setScreenBulletStatus(0);
            } else {
                lessonModel.getData().setScreenBulletStatus(1);
            }
            mContext.sendBroadcast(new Intent(RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles types 1 and 2 (named question and random call) and type 3 (quick answer). Any other
     * type is parsed and then dropped with no entry and no broadcast.
     */
    private void quizNotice(String jsondata) {
        QuizNoticeModel quizNoticeModel = new Gson().fromJson(jsondata, QuizNoticeModel.class);
        ClassNowDates classNowDates = new ClassNowDates();
        classNowDates.setTeacherMsg(true);
        classNowDates.setName(lessonModel.getData().getTeacherName());
        classNowDates.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
        classNowDates.setClassId(lessonModel.getData().getId());

        // For types 1 and 2 an entry is always added and RECEIVE_TEACHER_ASK_EVENT is sent; a
        // status other than 1 or 2 leaves the title unset. Only the first responder in the list is
        // reported.
        if (quizNoticeModel.getType() == 1 || quizNoticeModel.getType() == 2) {
            if (quizNoticeModel.getStatus() == 2) {
                if (quizNoticeModel.getResponserList() != null && quizNoticeModel.getResponserList().size() > 0) {
                    // Comparing ids chooses between a second-person title and one that names the
                    // responder. For example, a type-2 notice naming another user gives the
                    // random-call title followed by that user's name.
                    if (quizNoticeModel.getResponserList().get(0).getUserId().equals(userModel.getNew_user_id())) {
                        classNowDates.setMsgTitle(quizNoticeModel.getType() == 1 ? "老师指定了 你 回答问题" : "老师随机点名选中了 你");
                    } else {
                        classNowDates.setMsgTitle(quizNoticeModel.getType() == 1 ? "老师指定了 " + quizNoticeModel.getResponserList().get(0).getUserName() + " 回答问题" : "老师随机点名选中了 " + quizNoticeModel.getResponserList().get(0).getUserName());
                    }

                } else {
                    classNowDates.setMsgTitle("老师取消提问");
                }
            } else if (quizNoticeModel.getStatus() == 1) {
                classNowDates.setMsgTitle("老师取消提问");
            }
            classNowDates.setMsgType(MSG_TYPE_TEACHER_ASK);
            classMsgList.add(classNowDates);
            mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_ASK_EVENT));
        } else if (quizNoticeModel.getType() == 3) {
            // Recorded for every quick-answer notice, start or end, so raceId holds the latest
            // race id.
            raceId = quizNoticeModel.getId();
            // A start only adds an entry and relies on the general broadcast at the end. An end
            // also sends RECEIVE_FAST_ANSWER_EVENT_END before that broadcast.
            if (quizNoticeModel.getStatus() == 1) {//status 1 开始  2 结束
                fastAnsStatus = true;
                classNowDates.setMsgTitle("老师发起抢答");
                classNowDates.setMsgType(MSG_TYPE_FAST_QUS);
                classMsgList.add(classNowDates);
            } else if (quizNoticeModel.getStatus() == 2) {
                fastAnsStatus = false;
                // An empty or missing responder list produces the cancelled title, and
                // isGetFastAns keeps its previous value.
                if (quizNoticeModel.getResponserList() != null && quizNoticeModel.getResponserList().size() > 0) {
                    if (quizNoticeModel.getResponserList().get(0).getUserId().equals(userModel.getNew_user_id())) {
                        isGetFastAns = true;
                        classNowDates.setMsgTitle("你 成功抢到");
                    } else {
                        isGetFastAns = false;
                        classNowDates.setMsgTitle(quizNoticeModel.getResponserList().get(0).getUserName() + " 成功抢到");
                    }
                } else {
                    classNowDates.setMsgTitle("老师取消抢答");
                }
                classNowDates.setMsgType(MSG_TYPE_FAST_QUS);
                classMsgList.add(classNowDates);
                mContext.sendBroadcast(new Intent(RECEIVE_FAST_ANSWER_EVENT_END));
            }
            // Sent for every type-3 notice, including statuses other than 1 and 2, which add no
            // entry.
            mContext.sendBroadcast(new Intent(RECEIVE_FAST_ANSWER_EVENT));
        }
    }

    /**
     * Removes the eight topics subscribed in setLessonData.
     */
    public void lessonUnsubscribe() {
        // Does nothing when no lesson is set, including after clearLesson.
        if (lessonModel != null) {
            MQTTClient.me().unsubscribe("info/lesson/quizNotice/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/lesson/screenBulletStatusUpdate/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/lesson/addScreenBullet/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/lesson/examNotice/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/lesson/share/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/lesson/groupUpdate/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/lesson/startDiscuss/" + lessonModel.getData().getId());
            MQTTClient.me().unsubscribe("info/class/classLessonUpdate/" + lessonModel.getData().getClassId());

        }
    }

    /**
     * Resets per-lesson state but keeps the context and the user, so the loop can serve the next
     * lesson. It does not unsubscribe, and lessonUnsubscribe does nothing once lessonModel is
     * null, so call that first. Removing what == 9 messages stops every running discussion
     * countdown.
     */
    public void clearLesson(){
        lessonModel = null;
        subjectModel = null;
        classMsgList.clear();
        isGetFastAns = false;
        fastAnsStatus = false;
        raceId = "";
        groupId = "";
        groupCode = "";
        mHandler.removeMessages(9);
    }

    /**
     * Topic handlers run only when the MQTT client passes payloads to this callback.
     */
    public MQTTDataCallback getMqttDataCallback() {
        return mqttDataCallback;
    }

    /**
     * Stores the lesson and subscribes at QoS 1 to seven topics keyed by lesson id and one keyed
     * by class id. A null argument is ignored and keeps the current lesson. Earlier subscriptions
     * are not removed, so switching lessons needs lessonUnsubscribe on the old lesson first.
     */
    public void setLessonData(LessonModel lessonData) {
        if (lessonData != null) {
            lessonModel = lessonData;
            MQTTClient.me().subscribe("info/lesson/quizNotice/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/lesson/screenBulletStatusUpdate/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/lesson/addScreenBullet/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/lesson/examNotice/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/lesson/share/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/lesson/groupUpdate/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/lesson/startDiscuss/" + lessonData.getData().getId(), 1);
            MQTTClient.me().subscribe("info/class/classLessonUpdate/" + lessonData.getData().getClassId(), 1);
        }
    }

    public LessonModel getLessonData() {
        return lessonModel;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    /**
     * Returns the live list, not a copy. Callers see later appends, and any change they make
     * shifts the indices that countdown ticks rely on.
     */
    public ArrayList<ClassNowDates> getClassMsgList() {
        return classMsgList;
    }

    public SubjectModel getSubjectModel() {
        return subjectModel;
    }

    /**
     * Only stores the model, which getSubjectModel returns.
     */
    public void setExamStatForStudentModel(SubjectModel subjectModel) {
        this.subjectModel = subjectModel;
    }
}
