/*
 * Gson model of one question in a cycle questionnaire, forming a tree through childQuestions,
 * where each child has the same type. ifParentAnswerIs is a Boolean, so an absent key stays null
 * rather than false. answer is the only field with a setter, so the text and limits stay as
 * received while the answer can be filled in.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.calendar_cycle.anketa;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CycleAnketaQuestionModel {

    @SerializedName("id")
    private int id;

    @SerializedName("anketaId")
    private int anketaId;

    @SerializedName("text")
    private String text;

    @SerializedName("dataType")
    private int dataType;

    @SerializedName("ifParentAnswerIs")
    private Boolean ifParentAnswerIs;

    @SerializedName("answer")
    private String answer;

    @SerializedName("childQuestions")
    private List<CycleAnketaQuestionModel> childQuestions;

    /**
     * Both limits are left at 0 when their key is absent, so a missing key and a sent 0 look the
     * same.
     */
    @SerializedName("minValue")
    private int minValue;

    @SerializedName("maxValue")
    private int maxValue;

    public int getId() {
        return id;
    }

    public int getAnketaId() {
        return anketaId;
    }

    public String getText() {
        return text;
    }

    public int getDataType() {
        return dataType;
    }

    public Boolean getIfParentAnswerIs() {
        return ifParentAnswerIs;
    }

    public String getAnswer() {
        return answer;
    }

    public List<CycleAnketaQuestionModel> getChildQuestions() {
        return childQuestions;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }
}
