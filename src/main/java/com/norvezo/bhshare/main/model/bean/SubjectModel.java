/*
 * Holds a quiz-paper reply: a status, a message and a data block with the paper image URL and its
 * questions. Each question mixes what the paper defines, such as type, option count and right
 * options, with the student's local answer state: the chosen options, whether it was right, a
 * title, a number and the photo answers for written questions. The constructor gives that state
 * empty defaults, so a fresh question can be shown and appended to at once.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 测验试题 (subject/getById): 题目图片 httpUrl 和各小题
 */
public class SubjectModel {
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
        private String httpUrl;
        private List<QuestionsBean> questions;

        public String getHttpUrl() {
            return httpUrl;
        }

        public List<QuestionsBean> getQuestions() {
            return questions;
        }

        /**
         * type: 1 单选, 2 多选, 3 判断, 4 简答(拍照上传); items 为选项个数, rightItems 为正确选项号如 "1,3"
         */
        public static class QuestionsBean {
            private int questionNum;
            private int type;
            private int items;
            private String rightItems;
            // 以下为本地作答状态, 不来自试题
            private String myAnswer;
            /**
             * Defaults to 0, so a question not yet marked counts as not right.
             */
            private int isRight;
            private String title;
            private int titleCount;
            private List<String> photoAnswerList;
            private List<String> picIds;

            /**
             * Answer state starts empty rather than null, so an untouched question returns an
             * empty answer and both photo lists can be added to directly.
             */
            public QuestionsBean() {
                myAnswer = "";
                photoAnswerList = new ArrayList<>();
                picIds = new ArrayList<>();
            }

            public int getQuestionNum() {
                return questionNum;
            }

            public int getType() {
                return type;
            }

            public int getItems() {
                return items;
            }

            public String getRightItems() {
                return rightItems;
            }

            /**
             * 作答的选项号, 如 "2"; 判断题 "1" 为对, "2" 为错。
             * multi 为 true 时按多选题提交格式返回: 选项号从小到大排列, 如点选顺序 "31" 返回 "13"。
             */
            public String getMyAnswer(boolean multi) {
                if (!multi || myAnswer == null) {
                    return myAnswer;
                }
                // Each character is one option number, so sorting the characters gives numeric
                // order while option numbers stay single digits; an empty answer sorts to empty
                // text.
                char[] chosen = myAnswer.toCharArray();
                Arrays.sort(chosen);
                return new String(chosen);
            }

            /**
             * Stores the answer as given, in tap order; ordering happens only when it is read with
             * multi set.
             */
            public void setMyAnswer(String myAnswer) {
                this.myAnswer = myAnswer;
            }

            /**
             * 1 为答对
             */
            public int getIsRight() {
                return isRight;
            }

            public void setIsRight(int isRight) {
                this.isRight = isRight;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            /**
             * 题目序号, 选图片时也用作请求码
             */
            public int getTitleCount() {
                return titleCount;
            }

            public void setTitleCount(int titleCount) {
                this.titleCount = titleCount;
            }

            /**
             * 简答题的图片: 本地选的路径或已提交的图片地址
             */
            public List<String> getPhotoAnswerList() {
                return photoAnswerList;
            }

            /**
             * Stores the caller's own list, so later edits to that list show through the getter.
             */
            public void setPhotoAnswerList(List<String> photoAnswerList) {
                this.photoAnswerList = photoAnswerList;
            }

            /**
             * 已上传图片的资源 id, 提交时以逗号连接
             */
            public List<String> getPicIds() {
                // No setter exists, so ids are added to this list in place, and their order is
                // kept when they are joined.
                return picIds;
            }
        }
    }
}
