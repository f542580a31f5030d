/*
 * Plain mutable record of one child's settings as passed to the constructor, plus helpers that
 * interpret the mode, the child PIN fields and the gender code.
 */
package com.garvatia.app.data;

// 孩子档案：昵称、年级、性别、年龄、工作日/周末时长与模式。mode=0 黑名单，=1 白名单。
//             hasChildPin=true 表示有独立的孩子 PIN。
public final class Profile {
  // 性别：0 未知 / 1 男 / 2 女，影响第三人称称呼
  public static final int GENDER_FEMALE = 2;
  public static final int GENDER_MALE = 1;
  public static final int GENDER_UNKNOWN = 0;
  public static final int MODE_BLACKLIST = 0;
  public static final int MODE_WHITELIST = 1;

  public long id;
  public String name;
  public int grade;
  public int gender;
  public int age;
  public int weekdayMin;
  public int weekendMin;
  public int mode;               // 0 黑名单 / 1 白名单
  // 孩子 PIN 的哈希与盐，为空表示未设置
  public String childHash;
  public String childSalt;

  public Profile(long id, String name, int grade, int gender, int age, int weekdayMin, int weekendMin,
                 int mode, String childHash, String childSalt) {
    this.id = id;
    this.name = name;
    this.grade = grade;
    this.gender = gender;
    this.age = age;
    this.weekdayMin = weekdayMin;
    this.weekendMin = weekendMin;
    this.mode = mode;
    this.childHash = childHash;
    this.childSalt = childSalt;
  }

  /**
   * Any mode value other than MODE_WHITELIST, not only MODE_BLACKLIST, counts as blacklist.
   */
  public boolean isWhitelist() { return mode == MODE_WHITELIST; }
  /**
   * Both hash and salt must be non-null, the same rule Prefs.hasPin applies to the parent PIN.
   */
  public boolean hasChildPin() { return childHash != null && childSalt != null; }

  /** 按性别返回第三人称称呼 */
  public String pronoun() {
    // Any gender value other than 1 or 2, including out-of-range ones, falls through to "TA".
    if (gender == GENDER_FEMALE) return "她";
    if (gender == GENDER_MALE) return "他";
    return "TA";
  }
}
