/*
 * Holds one test entry as three strings: a name, a correct rate and an id. The constructor sets
 * all three, and a getter and setter pair exposes each one.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 小测试
 * */
public class ClassTestItem {

    private String testName;
    /**
     * The rate is kept as a string, so no number format or range is enforced here.
     */
    private String testCorrectRate; //	正确率
    private String testId;

    /**
     * All three parameters are Strings, so passing name, rate and id in the wrong order compiles
     * without warning.
     */
    public ClassTestItem(String testName, String testCorrectRate, String testId) {
        this.testName = testName;
        this.testCorrectRate = testCorrectRate;
        this.testId = testId;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestCorrectRate() {
        return testCorrectRate;
    }

    public void setTestCorrectRate(String testCorrectRate) {
        this.testCorrectRate = testCorrectRate;
    }

    public String getTestId() {
        return testId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }
}
