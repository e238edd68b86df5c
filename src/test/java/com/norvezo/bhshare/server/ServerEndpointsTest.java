package com.norvezo.bhshare.server;

import com.norvezo.bhshare.Jobs;
import com.norvezo.bhshare.main.model.bean.BulletListModel;
import com.norvezo.bhshare.main.model.bean.BulletModel;
import com.norvezo.bhshare.main.model.bean.ClassListDataModel;
import com.norvezo.bhshare.main.model.bean.ExamForStudentsModel;
import com.norvezo.bhshare.main.model.bean.ExamListModel;
import com.norvezo.bhshare.main.model.bean.GetConfigResponse;
import com.norvezo.bhshare.main.model.bean.LessonListDataModel;
import com.norvezo.bhshare.main.model.bean.LessonModel;
import com.norvezo.bhshare.main.model.bean.LessonReportModel;
import com.norvezo.bhshare.main.model.bean.LoginModel;
import com.norvezo.bhshare.main.model.bean.PPTToPicModel;
import com.norvezo.bhshare.main.model.bean.PhotoListData;
import com.norvezo.bhshare.main.model.bean.ShareFileListModel;
import com.norvezo.bhshare.main.model.bean.SubjectModel;
import com.norvezo.bhshare.main.model.bean.WxLoginModel;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's OkHttpUtils reaches every server endpoint by the app's own URL and parses the app's bean (stand-ins running). */
@RunWith(RobolectricTestRunner.class)
public class ServerEndpointsTest {
    private static final String L = "http://lessons.example/api/", S = "http://server.example/api/", A = "http://api.example/api/",
            M = "http://lecmini.example/api/", C = "http://classroom.example/", LOG = "/tmp/bhshare-standins/server.log";

    private abstract static class Got<T> extends MyCallBack<T> {
        T result;
        Object failed;
        boolean done;

        public void onLoadingBefore(Request request) {
        }

        public void onSuccess(Response response, T t) {
            result = t;
            done = true;
        }

        public void onFailure(Request request, Exception e) {
            failed = e;
            done = true;
        }

        public void onError(Response response) {
            failed = response;
            done = true;
        }
    }

    private interface Field<T> {
        Object of(T t) throws Exception;
    }

    /** Posts the form (or uploads the file) as the app does, checks the status and one field of the parsed answer. */
    private static <T> T call(String url, Object body, int status, Got<T> got, Field<T> field, Object expected) throws Exception {
        if (body instanceof File) {
            OkHttpUtils.getInstance().PostWithFromToUpload(url, (File) body, got);
        } else {
            @SuppressWarnings("unchecked") Map<String, String> form = (Map<String, String>) body;
            OkHttpUtils.getInstance().PostWithFormData(url, form, got);
        }
        Jobs.until(url, 15000, () -> got.done);
        assertNull(url + " failed: " + got.failed, got.failed);
        T r = got.result;
        int st = r instanceof String ? new JSONObject((String) r).getInt("status") : (int) r.getClass().getMethod("getStatus").invoke(r);
        assertEquals(url + " -> " + r, status, st);
        assertEquals(url, expected, field.of(r));
        return r;
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The last match of the regex's group in the stand-in's log (where the SMS codes are printed). */
    private static String lastInLog(String regex) throws Exception {
        Matcher m = Pattern.compile("[\\s\\S]*" + regex).matcher(new String(Files.readAllBytes(Paths.get(LOG)), "UTF-8"));
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void everyEndpointAnswersTheAppsBean() throws Exception {
        String me = call(L + "user/loginByWXUserInfo", form("type", "3", "code", "i3-" + System.nanoTime()), 0,
                new Got<WxLoginModel>() {}, r -> r.getData().getPhone(), "").getData().getId();
        String race = "i3race" + System.nanoTime();
        Jobs.publish("info/lesson/quizNotice/30201", "{\"id\":\"" + race + "\",\"type\":3,\"status\":1}");

        call(A + "sys/getConfig", null, 0, new Got<GetConfigResponse>() {}, r -> r.getData().getMqttTCPUrl(), "tcp://api.example:1883");
        call(C + "api/class/getClassList", form("userId", "10001", "pageSize", "10", "pageNum", "2"), 0,
                new Got<ClassListDataModel>() {}, r -> r.getData().getList().get(1).getCreateTime(), 1714608000000L);
        call(L + "lesson/getLessonListByClassId", form("userId", "10001", "classId", "1003", "status", "-1", "pageSize", "10", "pageNum", "1"), 0,
                new Got<LessonListDataModel>() {}, r -> r.getData().getList().get(0).getEndTime(), 1717322400000L);
        call(S + "lesson/getLessonById", form("lessonId", "30201"), 0, new Got<LessonModel>() {}, r -> r.getData().getTeacherName(), "张老师");
        call(S + "lessonGroup/getGroupByUserId", form("userId", "10001", "lessonId", "30101"), 0, new Got<String>() {},
                r -> new JSONObject(r).getJSONObject("data").getString("code"), "P1");
        call(L + "subject/getById", form("id", "40002"), 0, new Got<SubjectModel>() {}, r -> r.getData().getQuestions().get(3).getType(), 4);
        File photo = File.createTempFile("answer", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        String fileId = new JSONObject(call(L + "resource/upload", photo, 0, new Got<String>() {},
                r -> new JSONObject(r).getJSONObject("data").getString("url").endsWith(".jpg"), true)).getJSONObject("data").getString("id");
        call(L + "lesson/getExamStatForStudents", form("userId", me, "examId", "50004"), 1, new Got<ExamForStudentsModel>() {},
                r -> r.getMessage(), "您还未提交答案");
        call(L + "exam/submitExamAnswer", form("userId", me, "examId", "50004", "answers",
                "[{\"type\":2,\"questionNum\":2,\"answerItems\":\"12\"},{\"type\":4,\"questionNum\":4,\"fileIds\":\"" + fileId + "\"}]"), 0,
                new Got<String>() {}, r -> new JSONObject(r).getString("message"), "提交成功");
        call(L + "lesson/getExamStatForStudents", form("userId", me, "examId", "50004"), 0, new Got<ExamForStudentsModel>() {},
                r -> r.getData().getQuestList().get(1).getIsRight() + " " + r.getData().getQuestList().get(3).getHttpUrls().size(), "1 1");
        call(A + "lesson/addScreenBullet", form("userId", me, "lessonId", "30201", "content", "端点"), 0, new Got<String>() {},
                r -> r.contains("\"status\":0"), true);
        call(A + "lesson/getScreenBulletList", form("lessonId", "30201", "pageNum", "1", "pageSize", "1"), 0, new Got<BulletModel>() {},
                r -> r.getData().getList().get(0).getContent(), "端点");
        Jobs.until("the race learnt from the broker", 10000, () -> race.equals(lastInLog("race (" + race + ") started")));
        call(A + "lesson/respondQuizRace", form("userId", me, "raceId", race), 0, new Got<LessonModel>() {}, r -> r.getMessage(), "抢答成功");
        call(M + "lesson/getAnalyzeForStudent", form("userId", me, "lessonId", "30201"), 0, new Got<LessonReportModel>() {},
                r -> r.getData().getRightAnswerCount() + " " + r.getData().getRaceAskedCount() + " " + r.getData().getScreenBulletCount(), "1 1 1");
        call(M + "lesson/getLessonPPT", form("pptId", "70001"), 0, new Got<PPTToPicModel>() {}, r -> r.getMessage(), "成功");
        call(M + "exam/getByLessonId", form("lessonId", "30201"), 0, new Got<ExamListModel>() {}, r -> r.getData().get(0).getEndTime(), "1717320000000");
        call(M + "lesson/getShareList", form("lessonId", "30201", "time", "", "pageSize", "0", "pageNum", "0"), 0, new Got<ShareFileListModel>() {},
                r -> r.getData().getList().get(0).getFileList().get(2).getFilename(), "学案");
        call(M + "lesson/getScreenBulletList", form("lessonId", "30201", "userId", me, "time", "", "pageSize", "0", "pageNum", "0"), 0,
                new Got<BulletListModel>() {}, r -> r.getData().getList().get(0).getTime().matches("\\d{13}"), true);
        call(C + "cast/inter/getPhotoList.do", form("wareId", "70001"), 0, new Got<PhotoListData>() {}, r -> r.getObj().size(), 5);
        call(C + "cast/interTeacher/getWarePage4InterCourseRecord.do", form("courseRecordId", "80001"), 0, new Got<String>() {},
                r -> new JSONObject(r).getJSONObject("obj").getString("wareId"), "70001");
    }

    @Test
    public void signInTakesOnlyTheTextedCode() throws Exception {
        String phone = "13900000001";
        call(L + "user/sendMsg", form("phone", phone, "validTime", "1"), 0, new Got<String>() {}, r -> new JSONObject(r).getString("message"), "验证码已发送");
        String code = lastInLog("SMS code for " + phone + ": (\\d{6})");
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        call(L + "user/login", form("type", "2", "identifier", phone, "credential", wrong), 1, new Got<LoginModel>() {}, r -> r.getMessage(), "验证码错误");
        call(L + "user/login", form("type", "2", "identifier", phone, "credential", code), 0, new Got<LoginModel>() {},
                r -> r.getData().getNickname() + " " + r.getData().getRole(), "张老师 2");
    }
}
