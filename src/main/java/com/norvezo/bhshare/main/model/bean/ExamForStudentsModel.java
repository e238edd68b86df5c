/*
 * Response wrapper for a student's submitted answers: status and message describe the call, and
 * data.questList holds one QuestListBean per question. All fields are private with getters only,
 * so they come from reflective deserialization, and missing parts stay null or zero.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 学生已提交的测验答案 (getExamStatForStudents)
 */
public class ExamForStudentsModel {
    private int status;
    private String message;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<QuestListBean> questList;

        public List<QuestListBean> getQuestList() {
            return questList;
        }

        /**
         * isRight 为 1 表示答对; httpUrls 为简答题的图片地址
         */
        public static class QuestListBean {
            private int questionNum;
            private int type;
            /**
             * answerItems is a single string, not a list; httpUrls is null when the response omits
             * it.
             */
            private String answerItems;
            private int isRight;
            private List<String> httpUrls;

            public int getQuestionNum() {
                return questionNum;
            }

            public int getType() {
                return type;
            }

            public String getAnswerItems() {
                return answerItems;
            }

            public int getIsRight() {
                return isRight;
            }

            public List<String> getHttpUrls() {
                return httpUrls;
            }
        }
    }
}
