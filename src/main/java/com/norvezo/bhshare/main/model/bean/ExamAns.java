/*
 * Answer set for one test: examID and the per-question answers in list order, plus a classId that
 * can only be set. questionList starts empty and its getter returns it live, so callers may append
 * answers directly.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师发布的测验答案
 */
public class ExamAns {
    private String examID;
    private String classId;
    private List<QuestionListBean> questionList = new ArrayList<>();

    public String getExamID() {
        return examID;
    }

    public void setExamID(String examID) {
        this.examID = examID;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public List<QuestionListBean> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<QuestionListBean> questionList) {
        this.questionList = questionList;
    }

    /**
     * Holds only the answer text for one question.
     */
    public static class QuestionListBean {
        private String answer;

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }
}
