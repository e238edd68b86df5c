/*
 * Wraps one quiz notice, where the nested exam carries the quiz id, its subject id and a status
 * code saying which stage the quiz has reached.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 测验通知: exam.status 1 开始, 2 结束, 3 答案发布
 */
public class ExamNoticeModel {
    private ExamBean exam;

    public ExamBean getExam() {
        return exam;
    }

    public static class ExamBean {
        private String id;
        private String subjectId;
        private int status;

        public String getId() {
            return id;
        }

        public String getSubjectId() {
            return subjectId;
        }

        public int getStatus() {
            return status;
        }
    }
}
