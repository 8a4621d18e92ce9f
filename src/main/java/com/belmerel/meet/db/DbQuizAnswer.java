/*
 * Maps one row of "quizAnswers" through ActiveAndroid: an integer answer for a quizId, stored with
 * a userId, names, creation time, profile media fields, a blocked flag and display flags. userId
 * is indexed, so lookups by it avoid a full table scan. Each constant is the column name of its
 * field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "quizAnswers")
public class DbQuizAnswer extends Model {

    public static final String USER_ID = "userId";
    public static final String QUIZ_ID = "quizId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String ANSWER = "answer";
    public static final String BLOCKED = "blocked";
    public static final String CREATION_TIME = "creationTime";
    public static final String INTRO_TEXT = "introText";
    public static final String PROFILE_PIC_S3 = "profilePicS3";
    public static final String PROFILE_GIF_S3 = "profileGifS3";
    public static final String PROFILE_VID_S3 = "profileVidS3";
    public static final String PROFILE_COLOR = "profileColor";
    public static final String FEATURED = "featured";
    public static final String IS_ONLINE = "isOnline";
    public static final String IS_NEW = "isNew";

    /**
     * The index is not unique, so one userId can have many rows, for example one per quizId.
     */
    @Column(name = USER_ID, index = true, notNull = true)
    public Long userId;
    @Column(name = QUIZ_ID, notNull = true)
    public Long quizId;
    @Column(name = FIRST_NAME, notNull = true)
    public String firstName;
    @Column(name = LAST_NAME, notNull = true)
    public String lastName;
    /**
     * answer is an Integer like DbQuiz.correctAnswer, so the two compare directly without
     * conversion.
     */
    @Column(name = ANSWER, notNull = true)
    public Integer answer;
    /**
     * blocked is NOT NULL with no default, so it must be set before save, unlike the three flags
     * below, which start false.
     */
    @Column(name = BLOCKED, notNull = true)
    public Boolean blocked;
    @Column(name = CREATION_TIME, notNull = true)
    public Double creationTime;
    @Column(name = INTRO_TEXT)
    public String introText;
    @Column(name = PROFILE_PIC_S3)
    public String profilePicS3;
    @Column(name = PROFILE_GIF_S3)
    public String profileGifS3;
    @Column(name = PROFILE_VID_S3)
    public String profileVidS3;
    @Column(name = PROFILE_COLOR)
    public String profileColor;
    @Column(name = FEATURED, notNull = true)
    public Boolean featured = Boolean.FALSE;
    @Column(name = IS_ONLINE, notNull = true)
    public Boolean isOnline = Boolean.FALSE;
    @Column(name = IS_NEW, notNull = true)
    public Boolean isNew = Boolean.FALSE;

}
