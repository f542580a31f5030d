/*
 * Immutable record of one quiz attempt; passed is stored as given and not derived from total and
 * correct.
 */
package com.garvatia.app.data;

// 一次答题的记录：题目总数与答对数、是否通过、以及答题时间戳。
public final class QuizSession {
  public final int total;
  public final int correct;
  public final boolean passed;
  public final long createdAt;

  public QuizSession(int total, int correct, boolean passed, long createdAt) {
    this.total = total;
    this.correct = correct;
    this.passed = passed;
    this.createdAt = createdAt;
  }
}
