/*
 * Maps one row of "quizs" through ActiveAndroid: a question body with its idx and correct answer,
 * owned by a hostUserId and keyed by quizId. Each constant is the column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "quizs")
public class DbQuiz extends Model {

    public static final String QUIZ_ID = "quizId";
    public static final String REF_QUIZ_ID = "refQuizId";
    public static final String HOST_USER_ID = "hostUserId";
    public static final String IDX = "idx";
    public static final String BODY = "body";
    public static final String CORRECT_ANSWER = "correctAnswer";

    @Column(name = QUIZ_ID, notNull = true)
    public Long quizId;
    /**
     * refQuizId is the only nullable column; following it means a second lookup by quizId in this
     * same table.
     */
    @Column(name = REF_QUIZ_ID)
    public Long refQuizId;
    @Column(name = HOST_USER_ID, notNull = true)
    public Long hostUserId;
    @Column(name = IDX, notNull = true)
    public Integer idx;
    @Column(name = BODY, notNull = true)
    public String body;
    @Column(name = CORRECT_ANSWER, notNull = true)
    public Integer correctAnswer;

}
