/*
 * Describes a quiz the teacher sent, with its question list and a locally computed correct rate.
 * The list starts empty rather than null, so callers can append to it and iterate it right after
 * construction, while setQuestionList replaces it outright with the caller's instance. Each
 * question's answer getter returns the stored answer as is or, for multi-select, with its
 * characters sorted.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 老师发出的测验 (答题卡), 随课堂状态一起用 fastjson 保存, 所以每个属性都有 getter 和 setter
 */
public class ExamQus {
    private String id;
    private String name;
    private String url;
    private String classId;
    private String correctRate;
    private List<QuestionListBean> questionList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * 本地按老师答案算出的正确率, 如 "75.00%"
     */
    public String getCorrectRate() {
        return correctRate;
    }

    public void setCorrectRate(String correctRate) {
        this.correctRate = correctRate;
    }

    public List<QuestionListBean> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<QuestionListBean> questionList) {
        this.questionList = questionList;
    }

    /**
     * type 3 为判断题; index 和 teacherAnswer 在本地填写
     */
    public static class QuestionListBean {
        private int type;
        private int index;
        private String teacherAnswer;
        /**
         * Starts as empty text, so an unanswered question returns an empty answer rather than
         * null.
         */
        private String myAnswer = "";

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * 在题目列表中的位置, 老师答案按此对应
         */
        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getTeacherAnswer() {
            return teacherAnswer;
        }

        public void setTeacherAnswer(String teacherAnswer) {
            this.teacherAnswer = teacherAnswer;
        }

        /**
         * 本地作答; multi 为 true 时选项号从小到大排列
         */
        public String getMyAnswer(boolean multi) {
            if (!multi || myAnswer == null) {
                return myAnswer;
            }
            // Sorting the characters makes the answer independent of tap order, so "31" becomes
            // "13"; this gives numeric order only while each option number is a single character.
            char[] chosen = myAnswer.toCharArray();
            Arrays.sort(chosen);
            return new String(chosen);
        }
    }
}
