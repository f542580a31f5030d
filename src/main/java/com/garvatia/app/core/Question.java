/*
 * A multiple-choice item holding the prompt, option texts, the correct index, a grade and a
 * subject string; grading compares a selected index with answerIndex. The second constructor turns
 * int choices into text and sets the subject to "math".
 */
package com.garvatia.app.core;

/** A quiz question — multiple-choice. subject: math/english/chinese. */
public final class Question {
    public final String prompt;
    public final String[] options;
    public final int answerIndex;
    public final int grade;
    /** math / english / chinese. */
    public final String subject;

    public Question(String prompt, String[] options, int answerIndex, int grade, String subject){
        this.prompt = prompt;
        this.options = options;
        this.answerIndex = answerIndex;
        this.grade = grade;
        this.subject = subject;
    }

    /** Generated-math compatibility: int choices, math subject. */
    public Question(String prompt, int answer, int[] choices, int answerIndex, int grade) {
        // Only answerIndex marks the correct choice; for example, choices {7, 9, 8, 6} with index
        // 1 make "9" correct.
        this(prompt, toText(choices), answerIndex, grade, "math");
    }

    public boolean isCorrect(int selectedIndex) { return selectedIndex == answerIndex; }

    private static String[] toText(int[] nums) {
        String[] s = new String[nums.length];
        for (int i = 0; i < nums.length; i++) s[i] = String.valueOf(nums[i]);
        return s;
    }
}
