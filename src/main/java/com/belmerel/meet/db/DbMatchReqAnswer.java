/*
 * Maps one row of "matchReqAnswers" through ActiveAndroid: a question body with its idx, correct
 * answer and given answer, tied to a matchReqId and quizId. Every column is NOT NULL with no
 * default, so all six must be set before save.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "matchReqAnswers")
public class DbMatchReqAnswer extends Model {

    public static final String MATCH_REQ_ID = "matchReqId";
    public static final String QUIZ_ID = "quizId";
    public static final String IDX = "idx";
    public static final String BODY = "body";
    public static final String CORRECT_ANSWER = "correctAnswer";
    public static final String ANSWER = "answer";

    @Column(name = MATCH_REQ_ID, notNull = true)
    public Long matchReqId;
    @Column(name = QUIZ_ID, notNull = true)
    public Long quizId;
    /**
     * No constraint makes matchReqId, quizId and idx unique together, so saving the same answer
     * twice stores two rows.
     */
    @Column(name = IDX, notNull = true)
    public Integer idx;
    @Column(name = BODY, notNull = true)
    public String body;
    @Column(name = CORRECT_ANSWER, notNull = true)
    public Integer correctAnswer;
    @Column(name = ANSWER, notNull = true)
    public Integer answer;

}
