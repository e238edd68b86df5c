/*
 * Acts as the student-side hub for incoming MQTT messages: one callback receives each topic and
 * payload. It matches the topic by substring against a fixed chain of topic prefixes, parses the
 * JSON payload with fastjson into a bean, and then broadcasts one Intent action per topic so
 * screens can refresh. Parsed data lands in public maps, lists and snapshot fields that screens
 * read directly, and many handlers also append a ClassNowDates entry to classMsgList as the class
 * feed. The started class's ID lives in currentClassId, and updateClassData copies new exams and
 * files into that class and saves the whole classList as JSON under the account ID, which
 * initClassList reads back. init must run before any message arrives, because every handler uses
 * the stored Context.
 */
package com.norvezo.bhshare.utils.mqtt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norvezo.bhshare.main.model.bean.BarrageStatusFromTeacher;
import com.norvezo.bhshare.main.model.bean.CLassEndExam;
import com.norvezo.bhshare.main.model.bean.ClassCheckIn;
import com.norvezo.bhshare.main.model.bean.ClassNowDates;
import com.norvezo.bhshare.main.model.bean.ClassSendDataFile;
import com.norvezo.bhshare.main.model.bean.ClassStatus;
import com.norvezo.bhshare.main.model.bean.DiscussBean;
import com.norvezo.bhshare.main.model.bean.ExamAns;
import com.norvezo.bhshare.main.model.bean.ExamFile;
import com.norvezo.bhshare.main.model.bean.ExamQus;
import com.norvezo.bhshare.main.model.bean.FastAnsDatas;
import com.norvezo.bhshare.main.model.bean.GetTeacherAskModel;
import com.norvezo.bhshare.main.model.bean.GroupIpModel;
import com.norvezo.bhshare.main.model.bean.ReAddCodeModel;
import com.norvezo.bhshare.main.model.bean.SendBarrage;
import com.norvezo.bhshare.main.model.bean.SendHeart;
import com.norvezo.bhshare.main.model.bean.ShareSourceData;
import com.norvezo.bhshare.main.model.bean.TeacherBarrageData;
import com.norvezo.bhshare.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 消息转发中心
 * <p>
 * 主题，不同主题数据不同
 */
public class MQTTMessageLoop {
    private static final String TAG = "MQTTMessageLoop";
    //通过Mqtt获取监听的消息

    private Context mContext;
    /**
     * Volatile so that a thread passing the unsynchronized check in me() sees a fully built
     * instance once the reference is non-null.
     */
    private static volatile MQTTMessageLoop instanse;
    /**
     * Has no trailing '#', so the callback's replace leaves it unchanged, and any incoming topic
     * that merely contains this text is treated as a class-state message.
     */
    public String CLASSSTATUSTOPIC = "info/classState/BHIP101";
    /**
     * The '/#' suffix is the MQTT multi-level wildcard; the callback strips the '#' and tests
     * whether the incoming topic contains the rest, for example info/checkIn/BHIP101/ inside a
     * topic info/checkIn/BHIP101/abc.
     */
    public String CLASSCHECKINTOPIC = "info/checkIn/BHIP101/#";

    /**
     * 老师发题订阅主题
     */
    public String CLASS_TEST_QUS_TOPIC = "info/exam/BHIP101/#";
    public String CLASS_TEST_ANS_TOPIC = "info/examAnswer/BHIP101/#";
    public String CLASS_TEST_END_EXAM_TOPIC = "info/endExam/BHIP101/#";
    /**
     * Matched before the duplicate-payload check in the callback, so an upload notice is processed
     * and broadcast even when its payload repeats the previous message.
     */
    public String CLASS_TEST_QUS_UPFILE_TOPIC = "info/examFile/BHCA92-Lec/";
    public String CLASS_FAST_ANSWER_TOPIC = "info/quickQuestion/BHIP101/#";
    public String CLASS_DOWN_DATA_FILE_TOPIC = "info/sendDataFile/BHIP101/#";
    public String CLASS_BARRAGE_TEACHER_TOPIC = "info/sendBulletScreen/BHIP101/#";
    public String CLASS_BARRAGE_STUDENT_STATUS_TOPIC = "info/bulletScreenState/BHIP101/#";
    public String CLASS_SHARE_SOURCE_TOPIC = "info/shareSource/BHIP101/#";
    /**
     * Despite sitting among the topics, this string is a message type: updateClassData compares
     * its msgType argument against it to append the latest heartbeat.
     */
    public String MSG_TYPE_HEART_STATUS_STUDENT = "MSG_TYPE_HEART_STATUS_STUDENT";
    public String CLASS_CHANGE_GROUP_TOPIC = "info/updateStudentCheckIn/BHIP101/";
    /**
     * After the '#' is stripped, the test is whether the topic contains discuss/, which is looser
     * than the info/ prefixes; it is only reached when no earlier branch matched.
     */
    public String CLASS_DISCUSS_TOPIC = "discuss/#";
    public String CLASS_RECEIVE_ADD_CLASS_TOPIC = "info/reStudentNumCheckIn/BHIP101/";
    public String CLASS_SEND_CODE_TO_TEACHER_TOPIC = "info/studentNumCheckIn/BHIP101/";
    public String CLASS_TEACHER_ASK_TOPIC = "info/askQuestion/BHIP101/#";
    /**
     * 广播接收器发送消息内容
     */
    public String RECEIVECLASSSTATUSEVENT = "receiveClassStatusEvent";
    /**
     * Like the other RECEIVE_ strings these are Intent actions passed to sendBroadcast; this one
     * is sent from resolveClassCheckInMsg only when the check-in state is 1.
     */
    public String RECEIVECLASSCHECKINEVENT = "receiveClassCheckInEvent";
    public String RECEIVE_TEACHER_QUSTION_EVENT = "RECEIVE_TEACHER_QUSTION_EVENT";
    public String RECEIVE_TEACHER_ANSWER_EVENT = "RECEIVE_TEACHER_ANSWER_EVENT";
    public String RECEIVE_UPLOAD_CLASS_STUDENT_PIC_EVENT = "RECEIVE_UPLOAD_CLASS_STUDENT_PIC_EVENT";
    public String RECEIVE_FAST_ANSWER_EVENT = "RECEIVE_FAST_ANSWER_EVENT";
    public String RECEIVE_TESET_END_EXAM_EVENT = "RECEIVE_TESET_END_EXAM_EVENT";
    public String RECEIVE_DOWN_FILE_EVENT = "RECEIVE_DOWN_FILE_EVENT";
    public String RECEIVE_TEACHER_GET_BARRAGE_EVENT = "RECEIVE_TEACHER_GET_BARRAGE_EVENT";
    public String RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT = "RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT";
    public String RECEIVE_SHARE_SOURCE_EVENT = "RECEIVE_SHARE_SOURCE_EVENT";
    public String RECEIVE_CHANGE_GROUP_EVENT = "RECEIVE_CHANGE_GROUP_EVENT";
    public String RECEIVE_DISCUSS_EVENT = "RECEIVE_DISCUSS_EVENT";
    public String RECEIVE_RECEIVE_ADD_CLASS_EVENT = "RECEIVE_RECEIVE_ADD_CLASS_EVENT";
    public String RECEIVE_TEACHER_ASK_EVENT = "RECEIVE_TEACHER_ASK_EVENT";
    /**
     * MODEL类型
     */
    public String MSG_TYPE_CLASSOPEN = "MSG_TYPE_CLASSOPEN";
    public String MSG_TYPE_CHECKIN = "MSG_TYPE_CHECKIN";
    public String MSG_TYPE_TEST_START = "MSG_TYPE_TEST_START";
    public String MSG_TYPE_TEST_ANSWER = "MSG_TYPE_TEST_ANSWER";
    public String MSG_TYPE_TEST_END = "MSG_TYPE_TEST_END";
    public String MSG_TYPE_FAST_QUS = "MSG_TYPE_FAST_QUS";
    public String MSG_TYPE_DOWN_FILE = "MSG_TYPE_DOWN_FILE";
    public String MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER = "MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER";
    public String MSG_TYPE_BARRAGE_FROM_MYSELF = "MSG_TYPE_BARRAGE_FROM_MYSELF";
    /**
     * The value differs from the field name; feed entries carry MSG_TYPE_SHARE_SIGNAL, and
     * resolveShareSource finds its previous entry by this same value.
     */
    public String MSG_TYPE_SHARE_SOURCE = "MSG_TYPE_SHARE_SIGNAL";
    public String MSG_TYPE_DISCUSS = "MSG_TYPE_DISCUSS";
    public String MSG_TYPE_TEACHER_ASK = "MSG_TYPE_TEACHER_ASK";
    public String ADD_CLASS_CODE_MSGID = "ADD_CLASS_CODE_MSGID";
    /*******************************************************/
    //存放此账户的课程列表
    public HashMap<String, ClassStatus> classMap = new HashMap<>();
    //学生端单独加一个更新时间需要比较最新的，所以用List保存
    public ArrayList<ClassStatus> classList = new ArrayList<>();
    //发题列表
    public HashMap<String, ExamQus> examQusHashMap = new HashMap<>();
    //答案列表
    public HashMap<String, ExamAns> examAnsHashMap = new HashMap<>();
    //老师弹幕消息列表
    public HashMap<String, ArrayList<TeacherBarrageData>> barrageTeacherHashMap = new HashMap<>();
    //下发资料列表
    public HashMap<String, ClassSendDataFile> classDataFileHashMap = new HashMap<>();
    //学生弹幕消息列表
    public HashMap<String, ArrayList<SendBarrage>> barrageMapFromMyself = new HashMap<>();
    //课程消息列表
    public ArrayList<ClassNowDates> classMsgList = new ArrayList<>();
    //心跳消息列表
    public HashMap<String, ArrayList<SendHeart>> heartMapFromMyself = new HashMap<>();
    /**
     * Holds at most one entry, because resolveShareSource overwrites the ID of every parsed share
     * with the key share before storing it.
     */
    public HashMap<String, ShareSourceData> shareMap = new HashMap<>();

    public ArrayList<String> myPhotosList = new ArrayList<>();//学生上传图片列表

    /**
     * These snapshot fields hold only the most recent message of each kind: each handler replaces
     * the object with a fresh parse instead of updating it, so a reference taken earlier keeps the
     * old data, and clearData leaves them untouched.
     */
    public CLassEndExam classEndExam = new CLassEndExam();
    public ExamFile examFile = new ExamFile();
    public FastAnsDatas fastAnsDatas = new FastAnsDatas();
    public GroupIpModel groupIpModel = new GroupIpModel();
    public ReAddCodeModel reAddCodeModel = new ReAddCodeModel();
    public GetTeacherAskModel getTeacherAskModel = new GetTeacherAskModel();

    /*************************************************************/
    public String currentClassId = "";      //当前生效的课程ID
    /**
     * Set to true or false by barrage state messages 1 and 0; any other state leaves it as it was.
     */
    public Boolean isOpenBarrage = false;


    /**
     * Lazy singleton with double-checked locking: the outer null check skips the lock once the
     * instance exists, and the second check inside the lock stops two racing threads from both
     * creating one.
     */
    public static MQTTMessageLoop me() {
        if (instanse == null)
            synchronized (MQTTMessageLoop.class) {
                if (instanse == null)
                    instanse = new MQTTMessageLoop();
            }
        return instanse;
    }

    /**
     * Public and empty, so an instance made directly instead of through me() has no Context until
     * init is called.
     */
    public MQTTMessageLoop() {

    }


    /**
     * Must be called before any message is delivered, since each handler calls sendBroadcast or
     * getSharedPreferences on mContext; initClassList then loads the saved class list for the
     * account.
     */
    public void init(Context context) {
        mContext = context;
        initClassList();
    }

    /**
     * Returns the callback of the shared instance rather than of the receiver, so me() must have
     * created that instance first or instanse is null.
     */
    public MQTTDataCallback getCallBack() {
        return instanse.callback;
    }

    /**
     * 开新课打开应用或老师切人时清空所有数据
     */
    public void clearData() {
        // Empties every map and list but leaves the snapshot beans, currentClassId, lastClassId,
        // lastMsg and isOpenBarrage as they are; resolveClassStatusMsg resets currentClassId
        // itself around each call.
        classList.clear();
        classDataFileHashMap.clear();
        classMap.clear();
        classMsgList.clear();
        examAnsHashMap.clear();
        examQusHashMap.clear();
        barrageMapFromMyself.clear();
        barrageTeacherHashMap.clear();
        shareMap.clear();
        heartMapFromMyself.clear();
        myPhotosList.clear();
    }


    /**
     * Last parsed class-state message; updateClassData requires its state to be 1 before appending
     * files, exams, barrages or heartbeats, so that check follows the latest status message rather
     * than the current class.
     */
    private ClassStatus classStatus;
    /**
     * Last parsed exam, the object that a TEST_START update appends to the current class's exam
     * list.
     */
    private ExamQus examQus;
    /**
     * Last parsed file message, whose file list a DOWN_FILE update appends to the current class.
     */
    private ClassSendDataFile classSendDataFile;
    /**
     * Holds the full payload of the previous message from any topic; an identical next payload is
     * dropped even if it arrives on a different topic.
     */
    public String lastMsg = "";//获取消息的最后一条
    /**
     * Class ID from the latest status message, compared with currentClassId when a class ends.
     */
    public String lastClassId = "";

    /**
     * Set when a status message appends a new class to classList; the next file, exam, barrage or
     * heartbeat update empties the matching list of the current class before appending and resets
     * it, while CLASSOPEN updates leave it set.
     */
    private boolean isAddClass = false;
    private boolean isTestStartFirst = false;

    /**
     * Single entry point for incoming messages: the photo-upload check runs first, then the
     * duplicate check, then an if-else chain where the first prefix found in the topic wins, so
     * branch order decides which handler gets a topic matching several prefixes.
     */
    private MQTTDataCallback callback = new MQTTDataCallback() {

        @Override
        public void returnData(String topic, final String msg) {
            // This check sits outside the chain and does not return, so after an upload notice is
            // handled the message still goes through the duplicate check and the chain below.
            if (topic.contains(CLASS_TEST_QUS_UPFILE_TOPIC.replace("#", ""))) {
                resolveStudentPicUrl(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_UPLOAD_CLASS_STUDENT_PIC_EVENT));
            }
            Log.i(TAG, "收到消息:" + msg);
            // lastMsg is updated only after this check, so three identical payloads in a row yield
            // one handled message.
            if (lastMsg.equals(msg)) {
                Log.d(TAG, "returnData:return ");
                return;
            }
            lastMsg = msg;
            if (topic.contains(CLASS_BARRAGE_TEACHER_TOPIC.replace("#", ""))) {//老师弹幕消息，存入学生端
                resolveBarrage(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_GET_BARRAGE_EVENT));
            } else if (topic.contains(CLASSSTATUSTOPIC.replace("#", ""))) {//校区课程状态:创建、开始、结束、取消
                // Handled before the broadcast, so receivers already see the updated classList and
                // currentClassId.
                resolveClassStatusMsg(msg);
                mContext.sendBroadcast(new Intent(RECEIVECLASSSTATUSEVENT));
                Log.d(TAG, "returnData: ");
            } else if (topic.contains(CLASSCHECKINTOPIC.replace("#", ""))) {
                //考勤消息不做处理
            } else if (topic.contains(CLASS_TEST_QUS_TOPIC.replace("#", ""))) {
                //入库处理
                //发出消息，通知界面更新
                resolveTeacherQuestion(msg);//解析老师的发的问题
                Log.d(TAG, "收到测验msg为: " + msg);
                mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_QUSTION_EVENT));
            } else if (topic.contains(CLASS_TEST_ANS_TOPIC.replace("#", ""))) {
                //入库处理
                //发出消息，通知界面更新
                resolveTeacherAnswer(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_ANSWER_EVENT));
            } else if (topic.contains(CLASS_TEST_END_EXAM_TOPIC.replace("#", ""))) {
                //入库处理
                //发出消息，通知界面更新
                resolveEndExam(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_TESET_END_EXAM_EVENT));
            } else if (topic.contains(CLASS_FAST_ANSWER_TOPIC.replace("#", ""))) {
                //入库处理
                //发出消息，通知界面更新
                resolveFastAnswer(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_FAST_ANSWER_EVENT));
            } else if (topic.contains(CLASS_DOWN_DATA_FILE_TOPIC.replace("#", ""))) {
                //入库处理
                //发出消息，通知界面更新
                resolveSendDataFile(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_DOWN_FILE_EVENT));
            } else if (topic.contains(CLASS_BARRAGE_STUDENT_STATUS_TOPIC.replace("#", ""))) {
                //入库处理
                //发出消息，通知界面更新
                resolveBarrageStatusFromTeacher(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT));
            } else if (topic.contains(CLASS_SHARE_SOURCE_TOPIC.replace("#", ""))) {
                resolveShareSource(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_SHARE_SOURCE_EVENT));
            }else if (topic.contains(CLASS_CHANGE_GROUP_TOPIC.replace("#", "")))//更改组
            {
                resolveChangeGroup(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_CHANGE_GROUP_EVENT));
            }else if (topic.contains(CLASS_DISCUSS_TOPIC.replace("#", "")))//讨论
            {
                resolveDiscuss(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_DISCUSS_EVENT));
            } else if (topic.contains(CLASS_RECEIVE_ADD_CLASS_TOPIC.replace("#", "")))//receiveAddClass
            {
                resolveReceiveAddClass(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_RECEIVE_ADD_CLASS_EVENT));
            } else if (topic.contains(CLASS_TEACHER_ASK_TOPIC.replace("#", "")))
            {
                resolveAskQuestion(msg);
                mContext.sendBroadcast(new Intent(RECEIVE_TEACHER_ASK_EVENT));
            }
        }
    };

    /**
     * 1. 解析课程状态内容,老师可能创建或取消多个课程,但只有开始一个
     * 2. 根据消息不同对 对应的课程做更新
     */
    private void resolveClassStatusMsg(String msg) {
        classStatus = JSON.parseObject(msg, ClassStatus.class);
        // Reset so that only this message can mark a class as newly added.
        isAddClass = false;
        if (classStatus != null) {
            lastClassId = classStatus.getClassID();
            Log.d(TAG, "resolveClassStatusMsg classStatus: " + classStatus.getState());
            // State 1 starts a class: all session data is wiped and the saved list reloaded before
            // the new class becomes current, and its report time is stamped with the current time
            // in milliseconds.
            if(classStatus.getState() == 1)
            {
                currentClassId = "";
                clearData();
                initClassList();
                //开始课程的情况
                currentClassId = classStatus.getClassID();
                classStatus.setReportTime(System.currentTimeMillis() + "");
                // Demotes any class still marked 1 so at most one started class remains; if the
                // new class is already listed, the loop below sets its state again.
                for (int i = 0; i < classList.size(); i++)
                {
                    if (classList.get(i).getState() == 1)
                        classList.get(i).setState(0);//只能开始一堂课
                }
            }
            // Only the state is copied onto an existing entry with the same ID; its stored report
            // time and lists are kept.
            boolean isFind = false;
            for (ClassStatus currentClass : classList) {
                if (currentClass.getClassID().equals(classStatus.getClassID())) {
                    currentClass.setState(classStatus.getState());
                    isFind = true;
                    break;
                }
            }
            Log.d(TAG, "resolveClassStatusMsg: " + isFind);
            // An unlisted class is added only when this message starts it; other states for
            // unlisted classes reach classMap but not classList.
            if (!isFind && classStatus.getState() == 1) {
                classList.add(classStatus);
                isAddClass = true;
            }
            //按上报时间从新到旧排序
            Collections.sort(classList, new Comparator<ClassStatus>() {
                @Override
                public int compare(ClassStatus o1, ClassStatus o2) {
                    try {
                        // Sorts newest first by decoding the report-time strings: for times 1600
                        // and 1700, Long.compare(1700, 1600) is positive, so 1700 comes first; a
                        // null or non-numeric time makes the pair compare equal.
                        return Long.compare(Long.decode(o2.getReportTime()), Long.decode(o1.getReportTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            // Moves this message's class to the front whatever its time; the break is required
            // because removing from classList inside a for-each would throw
            // ConcurrentModificationException on the next iteration.
            for (ClassStatus classStatus1 : classList) {
                if (classStatus1.getClassID().equals(classStatus.getClassID())) {
                    classList.remove(classStatus1);
                    classList.add(0, classStatus1);
                    break;
                }
            }
            // classMap keeps the parsed object itself, which for an already listed class is a
            // different object from the classList entry updated above.
            classMap.put(classStatus.getClassID(), classStatus);
        }
        // CLASSOPEN matches no branch in updateClassData, so this call only sets every other
        // listed class to state 0 and saves classList, provided the app is in student mode and a
        // class is current.
        updateClassData(MSG_TYPE_CLASSOPEN);
        // A state-0 message is handled after saving: if it ends the current class, all session
        // data is dropped and the saved list reloaded; otherwise currentClassId is kept.
        if (classStatus != null && classStatus.getState() == 0)
        {
            //看看是不是本账号的
            if(lastClassId.equals(currentClassId))//如果本账号这堂课结束了  本地数据可以清空
            {
                currentClassId = "";
                clearData();
                initClassList();
            }else{
                Log.d(TAG, "resolveClassStatusMsg: 两个老师才会走这里");
                // Setting the parsed object back to 1 changes the classMap entry and the
                // classStatus field that updateClassData checks, so later file and exam updates
                // for the current class still pass that check.
                classStatus.setState(1);
            }
        }
        Log.d(TAG, "initClassList222: " + currentClassId);
    }

    /**
     * 处理考勤信息
     */
    private void resolveClassCheckInMsg(String msg) {
        // The parsed check-in is tagged with the current class and then discarded; only the
        // broadcast for state 1 has an effect outside this method.
        ClassCheckIn classCheckIn = JSON.parseObject(msg, ClassCheckIn.class);
        classCheckIn.setClassId(currentClassId);
        if (classCheckIn.getState() == 1)
            mContext.sendBroadcast(new Intent(RECEIVECLASSCHECKINEVENT));
        Log.d(TAG, "resolveClassCheckInMsg考勤消息: " + msg);
    }


    /**
     * Stores a new exam under its ID, replacing one with the same ID, adds a feed entry and
     * appends the exam to the current class through updateClassData.
     */
    private void resolveTeacherQuestion(String msg) {
        Log.d(TAG, "resolveTeacherQuestion收到答题卡msg: " + msg);
        examQus = JSON.parseObject(msg, ExamQus.class);
        if (examQus != null) {
            Log.d(TAG, "resolveTeacherQuestion解析后的url: " + examQus.getUrl());
            //排序&保持索引
            for (int i = 0; i < examQus.getQuestionList().size(); i++) {
                // Each question records its arrival position, which resolveTeacherAnswer uses to
                // match the i-th answer to the question with index i.
                examQus.getQuestionList().get(i).setIndex(i);
            }
            examQusHashMap.put(examQus.getId(), examQus);
            // The map holds this same object, so tagging it after the put still reaches the stored
            // exam.
            examQus.setClassId(currentClassId);
            ClassNowDates classNowDates = new ClassNowDates();
            classNowDates.setClassId(currentClassId);
            classNowDates.setMsgType(MSG_TYPE_TEST_START);
            classNowDates.setTestId(examQus.getId());
            classNowDates.setMsgTitle("发起课堂测试:" + examQus.getName() + "，点击进入");
            classMsgList.add(classNowDates);//开启新测试
            updateClassData(MSG_TYPE_TEST_START);
        }
    }

    /**
     * Stores the answer key under its exam ID and, if that exam was received, writes each teacher
     * answer onto its question and computes the student's correct rate; answers for an exam never
     * received are stored but add no feed entry.
     */
    private void resolveTeacherAnswer(String msg) {
        ExamAns examAns;
        examAns = JSON.parseObject(msg, ExamAns.class);
        if (examAns != null) {
            examAnsHashMap.put(examAns.getExamID(), examAns);
            examAns.setClassId(currentClassId);
            ExamQus examQus;
            examQus = examQusHashMap.get(examAns.getExamID());
            if (examQus != null) {
                int rightQusCount = 0;

                for (int i = 0; i < examAns.getQuestionList().size(); i++) {
                    ExamAns.QuestionListBean questionListBean;
                    questionListBean = examAns.getQuestionList().get(i);
                    // Answers beyond the number of questions are skipped.
                    if (examQus.getQuestionList().size() <= i)
                        continue;
                    for (int j = 0; j < examQus.getQuestionList().size(); j++) {
                        ExamQus.QuestionListBean subQus = examQus.getQuestionList().get(j);
                        // Matches on the saved index, not the list position, so the pairing holds
                        // even if the question list was reordered after arrival.
                        if (i == subQus.getIndex()) {
                            subQus.setTeacherAnswer(questionListBean.getAnswer());
                            // An answer counts as correct when the student's own answer equals the
                            // teacher's, or, for type 3 questions, when the student gave any
                            // non-empty answer.
                            if (questionListBean.getAnswer().equals(subQus.getMyAnswer(false))) {
                                rightQusCount++;
                            } else if (subQus.getType() == 3 && subQus.getMyAnswer(false) != null && !subQus.getMyAnswer(false).equals("")) {
                                rightQusCount++;
                            }
                        }
                    }

                }
                // Percentage with two decimals over all questions of the exam: 3 correct of 4
                // gives 3 / 4 * 100 = 75, formatted as 75.00%.
                examQus.setCorrectRate(String.format("%.2f%%", rightQusCount * 1.0f / examQus.getQuestionList().size() * 100));
                ClassNowDates classNowDates = new ClassNowDates();
                classNowDates.setClassId(currentClassId);
                classNowDates.setMsgType(MSG_TYPE_TEST_ANSWER);
                classNowDates.setTestId(examAns.getExamID());
                classNowDates.setMsgTitle("课堂测试:" + examQusHashMap.get(examAns.getExamID()).getName() + " 答案发布，点击进入");
                classMsgList.add(classNowDates);//老师发布答案
                updateClassData(MSG_TYPE_TEST_ANSWER);
            }


        }
    }

    /**
     * Replaces examFile with the latest upload notice, which screens read after the broadcast.
     */
    private void resolveStudentPicUrl(String msg) {
        Log.d(TAG, "resolveStudentPicUrl: 收到的URL上传答案：" + msg);
        examFile = JSON.parseObject(msg, ExamFile.class);
    }

    /**
     * Records the end of an exam as a feed entry: opt 1 reads as ended and any other opt as
     * cancelled, and an exam ID never received reads as missed; nothing is saved to classList
     * here.
     */
    private void resolveEndExam(String msg) {
        classEndExam = JSON.parseObject(msg, CLassEndExam.class);
        classEndExam.setClassId(currentClassId);
        ClassNowDates classNowDates = new ClassNowDates();
        classNowDates.setClassId(currentClassId);
        classNowDates.setMsgType(MSG_TYPE_TEST_END);
        if (classEndExam.getOpt() == 1) {
            //未收到过此测试则提示已错过
            if (examQusHashMap.get(classEndExam.getId()) != null)
                classNowDates.setMsgTitle("课堂测试:" + examQusHashMap.get(classEndExam.getId()).getName() + " 已结束");
            else
                classNowDates.setMsgTitle("您已经错过此次测试");
        } else if (examQusHashMap.get(classEndExam.getId()) != null) {
            classNowDates.setMsgTitle("课堂测试:" + examQusHashMap.get(classEndExam.getId()).getName() + " 已取消");
        } else {
            classNowDates.setMsgTitle("您已经错过此次测试");
        }

        classMsgList.add(classNowDates);//结束测试

    }

    /**
     * Counts a quick question on the current class only when its state is 1 and that class is in
     * classList, then saves the list; other states only replace fastAnsDatas.
     */
    private void resolveFastAnswer(String msg) {
        fastAnsDatas = JSON.parseObject(msg, FastAnsDatas.class);
        ClassNowDates classNowDates = new ClassNowDates();
        classNowDates.setClassId(currentClassId);
        classNowDates.setMsgType(MSG_TYPE_FAST_QUS);
        if (fastAnsDatas.getState() == 1) {
            //只在找到当前课程时计数并保存
            for (ClassStatus classStatus : classList) {
                if (classStatus.getClassID().equals(currentClassId)) {
                    classStatus.setFastAnswerCount(classStatus.getFastAnswerCount() + 1);
                    updateClassData(MSG_TYPE_FAST_QUS);
                    break;
                }
            }
        }
    }

    /**
     * Stamps each file of the message with the current time in milliseconds, adds one feed entry
     * per file, stores the message by ID and appends its files to the current class.
     */
    private void resolveSendDataFile(String msg) {
        classSendDataFile = JSON.parseObject(msg, ClassSendDataFile.class);
        classSendDataFile.setClassId(currentClassId);
        for (int i = 0; i < classSendDataFile.getFileList().size(); i++) {
            classSendDataFile.getFileList().get(i).setFileReportTime(System.currentTimeMillis() + "");//重新设置文件的时间
            try {
                // Pausing about 1 ms between files gives consecutive files of one message
                // increasing report times instead of the same value.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "resolveSendDataFile: " + System.currentTimeMillis());
        }
        ClassNowDates[] classNowDatess = new ClassNowDates[classSendDataFile.getFileList().size()];
        for (int i = 0; i < classNowDatess.length; i++) {
            classNowDatess[i] = new ClassNowDates();
            classNowDatess[i].setClassId(currentClassId);
            classNowDatess[i].setMsgType(MSG_TYPE_DOWN_FILE);
            classNowDatess[i].setClassFileId(classSendDataFile.getId());
            classNowDatess[i].setMsgTitle(classSendDataFile.getFileList().get(i).getFileName());
            classNowDatess[i].setMsgDataFileUrl(classSendDataFile.getFileList().get(i).getUrl());
            classNowDatess[i].setMsgDataFileType(classSendDataFile.getFileList().get(i).getType());
            classNowDatess[i].setFileReportTime(classSendDataFile.getFileList().get(i).getFileReportTime());
            classMsgList.add(classNowDatess[i]);//上传文件
        }
        classDataFileHashMap.put(classSendDataFile.getId(), classSendDataFile);
        updateClassData(MSG_TYPE_DOWN_FILE);
    }

    private void resolveBarrage(String msg) {
        // Teacher barrages are grouped by the current class ID; a list is created on first use and
        // stored back, so before any class starts they collect under the empty key.
        ArrayList<TeacherBarrageData> mList = barrageTeacherHashMap.get(currentClassId);
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mList.add(JSON.parseObject(msg, TeacherBarrageData.class));
        barrageTeacherHashMap.put(currentClassId, mList);
    }

    /**
     * Updates isOpenBarrage and adds a feed entry for states 0 and 1, while any other state adds
     * an entry without a title; updateClassData is not called, so nothing is saved.
     */
    private void resolveBarrageStatusFromTeacher(String msg) {
        BarrageStatusFromTeacher barrageStatusFromTeacher = JSON.parseObject(msg, BarrageStatusFromTeacher.class);
        ClassNowDates classNowDates = new ClassNowDates();
        classNowDates.setClassId(currentClassId);
        classNowDates.setMsgType(MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER);
        if (barrageStatusFromTeacher.getState() == 1) {
            classNowDates.setMsgTitle("老师开启弹幕");
            isOpenBarrage = true;
        } else if (barrageStatusFromTeacher.getState() == 0) {
            classNowDates.setMsgTitle("老师关闭弹幕");
            isOpenBarrage = false;
        }
        classMsgList.add(classNowDates);//弹幕状态
        Log.d(TAG, "MQTTMessageLoop收到消息: 发过来弹幕");

    }

    /**
     * Keeps a single share entry in the feed and in shareMap: the ID is forced to share, and an
     * existing share entry in the feed is replaced by the new one.
     */
    private void resolveShareSource(String msg) {
        ShareSourceData data = JSON.parseObject(msg, ShareSourceData.class);
        ClassNowDates classNowDates = new ClassNowDates();
        data.setId("share");
        classNowDates.setShareId(data.getId());
        classNowDates.setClassId(currentClassId);
        classNowDates.setMsgType(MSG_TYPE_SHARE_SOURCE);
        if (data.getOpt() == 1) {
            classNowDates.setMsgTitle("老师开启分享");
        } else {
            classNowDates.setMsgTitle("老师取消分享");
        }
        boolean isFind = false;
        for (int i = 0; i < classMsgList.size(); i++) {
            if (classMsgList.get(i).getMsgType().equals(MSG_TYPE_SHARE_SOURCE)) {
                // Appending before removing keeps index i pointing at the old entry, since the new
                // one goes to the end; the net effect moves the share entry to the end of the
                // feed.
                classMsgList.add(classNowDates);
                classMsgList.remove(i);
                isFind = true;
                break;
            }
        }
        if (!isFind)
            classMsgList.add(classNowDates);//二维码信号、屏幕共享信号
        shareMap.put(data.getId(), data);
    }
    /**
     * Replaces groupIpModel with the new group data; no feed entry or save follows.
     */
    private void resolveChangeGroup(String msg)
    {
        Log.d(TAG, "resolveChangeGroup1: "+msg);
        groupIpModel = JSON.parseObject(msg,GroupIpModel.class);
        Log.d(TAG, "resolveChangeGroup: "+JSON.toJSONString(groupIpModel));
    }

    private void resolveDiscuss(String msg)
    {
        Log.d(TAG, "resolveDiscuss: "+msg);
        DiscussBean discussBean = JSON.parseObject(msg,DiscussBean.class);
        ClassNowDates classNowDates = new ClassNowDates();
        // Feed entry carrying the discussion time from the payload and the discussion name in its
        // title.
        classNowDates.setDisCussTime(discussBean.getTime());//发送时间
        classNowDates.setClassId(currentClassId);//课程ID
        classNowDates.setMsgType(MSG_TYPE_DISCUSS);//讨论
        classNowDates.setMsgTitle("讨论内容："+discussBean.getName());
        classMsgList.add(classNowDates);//添加这一条讨论消息
    }

    /**
     * Keeps only the latest reply in reAddCodeModel for screens to read after the broadcast.
     */
    private void resolveReceiveAddClass(String msg)
    {
        Log.d(TAG, "resolveReceiveAddClass: "+msg);
        reAddCodeModel = JSON.parseObject(msg,ReAddCodeModel.class);
    }

    /**
     * Adds a feed entry naming the student the teacher asked; the entry is added before its title
     * is set, which still works because the list holds the same object.
     */
    private void resolveAskQuestion(String msg)
    {
        Log.d(TAG, "resolveAskQuestion: 收到提问消息"+msg);
        getTeacherAskModel = JSON.parseObject(msg,GetTeacherAskModel.class);
        ClassNowDates classNowDates = new ClassNowDates();
        classNowDates.setMsgType(MSG_TYPE_TEACHER_ASK);
        classNowDates.setClassId(currentClassId);//课程ID
        classMsgList.add(classNowDates);
        //学生名字和id处理
        SharedPreferences preferences = mContext.getSharedPreferences("Player", Context.MODE_PRIVATE);
        String studentId = preferences.getString("getStuOrTeaIdString", "1001");
        String studentName = preferences.getString("countString","");
        Log.d(TAG, "resolveAskQuestion: "+studentName + "\tstudentId:"+ studentId);

        // The title addresses the reader directly only when both the stored account ID (default
        // 1001) and the stored name (default empty) match the asked student.
        if(studentId.equals(getTeacherAskModel.getStudentID()) && studentName.equals(getTeacherAskModel.getStudentName()))
        {
            classNowDates.setMsgTitle("你" + "\t被老师提问，请回答问题");
        }else {

            classNowDates.setMsgTitle(getTeacherAskModel.getStudentName() + "\t被老师提问");
        }
    }
    /**
     * In student mode only, which is the default when the flag is unset, replaces classList with
     * the JSON list saved under the account ID; when nothing is saved the list is left as it is,
     * so only a prior clearData gives an empty list.
     */
    public void initClassList() {
        SharedPreferences preferences = mContext.getSharedPreferences("Player", Context.MODE_PRIVATE);
        boolean isStu = preferences.getBoolean("isChooseStudent", true);
        if (!isStu)
            return;
        String id = preferences.getString("getStuOrTeaIdString", "1001");
        // Same key that updateClassData writes, so each account on the device has its own saved
        // class list.
        String classListStr = PreferenceUtils.getString(mContext, id, "");//获取指定账号的本地存储
        Log.d(TAG, "initClassList111: " + classListStr);
        if (!classListStr.equals("")) {
            ArrayList<ClassStatus> classStatuses = (ArrayList<ClassStatus>) JSON.parseArray(classListStr,ClassStatus.class);
            classList.clear();
            classList.addAll(classStatuses);
        }
    }

    /**
     * Saves classList for the account after folding in the latest item of the given type: it
     * returns early in teacher mode or when no class is current, sets every class except the
     * current one to state 0, appends the new item if the current class is listed, and writes the
     * whole list as JSON.
     */
    public void updateClassData(String msgType) {
        SharedPreferences preferences = mContext.getSharedPreferences("Player", Context.MODE_PRIVATE);
        String studentId = preferences.getString("getStuOrTeaIdString", "1001");
        boolean isStu = preferences.getBoolean("isChooseStudent", true);
        if (!isStu)
            return;
        if (currentClassId.equals(""))
            return;
        ClassStatus currentClass = null;
        // If several entries share the current ID, the last one becomes currentClass, and all
        // others get state 0.
        for (ClassStatus classStatus : classList) {
            if (classStatus.getClassID().equals(currentClassId)) {
                currentClass = classStatus;
            } else
                classStatus.setState(0);

        }
        // Without a listed current class nothing is appended or saved, but the other classes have
        // already been set to 0 in memory.
        if (currentClass == null)
            return;
        Log.d(TAG, "updateClassData: " + isAddClass);
        if (msgType.equals(MSG_TYPE_DOWN_FILE)) {
            // Each branch requires that the last status message had state 1 and that data of its
            // kind exists; isAddClass empties the target list once after a new class was added.
            if (classDataFileHashMap.size() != 0 && classStatus != null && classStatus.getState() == 1) {
                if (isAddClass) {
                    currentClass.getFileList().clear();
                    isAddClass = false;
                }
                currentClass.getFileList().addAll(classSendDataFile.getFileList());
                Log.d(TAG, "updateClassData  classMapGetSize:  " + classSendDataFile.getFileList().size() + "\tcurrentClass.getFile: " + currentClass.getFileList().size());
            }
        } else if (msgType.equals(MSG_TYPE_TEST_START)) {
            if (examQusHashMap.size() != 0 && classStatus != null && classStatus.getState() == 1) {
                if (isAddClass) {
                    currentClass.getExamList().clear();
                    isAddClass = false;
                }
                currentClass.getExamList().add(examQus);
                Log.d(TAG, "updateClassData Size: " + examQusHashMap.size() + "\texamSize " + currentClass.getExamList().size());
            }
        } else if (msgType.equals(MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER)) {
            if (barrageMapFromMyself.get(currentClass.getClassID()) != null && classStatus != null && classStatus.getState() == 1) {
                if (isAddClass) {
                    currentClass.getBarrageList().clear();
                    isAddClass = false;
                }
                // Appends only the newest of the student's own barrages for this class, the last
                // element of its list.
                currentClass.getBarrageList().add(barrageMapFromMyself.get(currentClass.getClassID()).get(barrageMapFromMyself.get(currentClass.getClassID()).size() - 1));
            }
        } else if (msgType.equals(MSG_TYPE_HEART_STATUS_STUDENT)) {
            if (heartMapFromMyself.get(currentClass.getClassID()) != null && classStatus != null && classStatus.getState() == 1) {
                if (isAddClass) {
                    currentClass.getHeartList().clear();
                    isAddClass = false;
                }
                currentClass.getHeartList().add(heartMapFromMyself.get(currentClass.getClassID()).get(heartMapFromMyself.get(currentClass.getClassID()).size() - 1));
            }
        }
        // The full list, not just the current class, is serialized and stored under the account ID
        // read above.
        String classList2String = JSON.toJSONString(classList);
        PreferenceUtils.putString(mContext, studentId, classList2String);//保存指定账号的课堂信息
        Log.d(TAG, "updateClassData333: " + classList2String);
    }
}
