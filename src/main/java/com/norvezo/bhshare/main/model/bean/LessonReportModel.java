/*
 * Holds a student's report reply for one lesson: a status, a message and a data block of integer
 * counters read only through getters. The asking counters come in pairs of a count and a total,
 * such as assignAskedCount with assignAskedTotalCount, so a screen can show 2 of 5; a total of
 * zero needs a check before dividing. The right and wrong answer counts and the screen-bullet
 * count stand alone.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 学生本节课的学情分析
 */
public class LessonReportModel {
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
        private int rightAnswerCount;
        private int wrongAnswerCount;
        private int assignAskedCount;
        private int assignAskedTotalCount;
        private int randomAskedCount;
        private int randomAskedTotalCount;
        private int raceAskedCount;
        private int raceAskedTotalCount;
        private int screenBulletCount;

        public int getRightAnswerCount() {
            return rightAnswerCount;
        }

        public int getWrongAnswerCount() {
            return wrongAnswerCount;
        }

        public int getAssignAskedCount() {
            return assignAskedCount;
        }

        public int getAssignAskedTotalCount() {
            return assignAskedTotalCount;
        }

        public int getRandomAskedCount() {
            return randomAskedCount;
        }

        public int getRandomAskedTotalCount() {
            return randomAskedTotalCount;
        }

        public int getRaceAskedCount() {
            return raceAskedCount;
        }

        public int getRaceAskedTotalCount() {
            return raceAskedTotalCount;
        }

        public int getScreenBulletCount() {
            return screenBulletCount;
        }
    }
}
