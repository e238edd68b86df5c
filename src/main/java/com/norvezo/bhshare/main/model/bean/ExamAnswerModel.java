/*
 * Mutable bean for one exam answer. It holds an int type and question number, plus strings for
 * file ids, answer items and free answer content, each with a getter and setter. No validation or
 * defaults apply beyond Java's zero and null.
 */
package com.norvezo.bhshare.main.model.bean;

public class ExamAnswerModel {
    private int type;
    private int questionNum;
    /**
     * The field is plural, but its accessors are named getFileId and setFileId in the singular.
     * Code that maps by property name sees "fileId", not "fileIds".
     */
    private String fileIds;
    private String answerItems;
    private String answerContent;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getQuestionNum() {
        return questionNum;
    }

    public void setQuestionNum(int questionNum) {
        this.questionNum = questionNum;
    }

    public String getFileId() {
        return fileIds;
    }

    public void setFileId(String fileId) {
        this.fileIds = fileId;
    }

    public String getAnswerItems() {
        return answerItems;
    }

    public void setAnswerItems(String answerItems) {
        this.answerItems = answerItems;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }
}
