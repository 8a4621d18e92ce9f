/*
 * Maps one row of the SQLite table "matchReqs" through ActiveAndroid: a record keyed by userId and
 * matchReqId with a status string, names, gender, birth year, optional location, two rates, a
 * message, profile media fields, a like count and display flags. Answers live apart in
 * "matchReqAnswers", whose DbMatchReqAnswer rows carry the same matchReqId column name. Each
 * constant is the column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "matchReqs")
public class DbMatchReq extends Model {

    public static final String USER_ID = "userId";
    public static final String MATCH_REQ_ID = "matchReqId";
    public static final String STATUS = "status";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String GENDER = "gender";
    public static final String BIRTH_YEAR = "birthYear";
    public static final String LOC_LAT = "locLat";
    public static final String LOC_LONG = "locLong";
    public static final String CLEAN_RATE = "cleanRate";
    public static final String CORRECT_RATE = "correctRate";
    public static final String MESSAGE = "msg";
    public static final String HIGHLIGHT = "highlight";
    public static final String CREATION_TIME = "creationTime";
    public static final String INTRO_TEXT = "introText";
    public static final String PROFILE_PIC_S3 = "profilePicS3";
    public static final String PROFILE_GIF_S3 = "profileGifS3";
    public static final String PROFILE_VID_S3 = "profileVidS3";
    public static final String PROFILE_COLOR = "profileColor";
    public static final String FEATURED = "featured";
    public static final String IS_ONLINE = "isOnline";
    public static final String IS_NEW = "isNew";
    public static final String NUM_LIKES = "numLikes";
    public static final String REFERENCED_BY_REQS_FRAG = "referencedByReqsFrag";
    public static final String REFERENCED_BY_PROFILE_ACTIVITY = "referencedByProfileActivity";

    @Column(name = USER_ID, notNull = true)
    public Long userId;
    @Column(name = MATCH_REQ_ID, notNull = true)
    public Long matchReqId;
    /**
     * status is free text; the schema enforces only NOT NULL, not a set of allowed values.
     */
    @Column(name = STATUS, notNull = true)
    public String status;
    @Column(name = FIRST_NAME, notNull = true)
    public String firstName;
    @Column(name = LAST_NAME, notNull = true)
    public String lastName;
    @Column(name = GENDER, notNull = true)
    public String gender;
    @Column(name = BIRTH_YEAR, notNull = true)
    public Integer birthYear;
    /**
     * locLat and locLong are nullable independently, so a row can hold one without the other;
     * check both before using either.
     */
    @Column(name = LOC_LAT)
    public Double locLat;
    @Column(name = LOC_LONG)
    public Double locLong;
    /**
     * cleanRate may be null, while correctRate below is required and must be set before save.
     */
    @Column(name = CLEAN_RATE)
    public Double cleanRate;
    @Column(name = CORRECT_RATE, notNull = true)
    public Double correctRate;
    @Column(name = CREATION_TIME, notNull = true)
    public Double creationTime;
    @Column(name = MESSAGE)
    public String msg;
    /**
     * highlight is NOT NULL with no default, so SQLite rejects the row if it is left null.
     */
    @Column(name = HIGHLIGHT, notNull = true)
    public Boolean highlight;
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
    /**
     * These three flags start false on a new object, so their NOT NULL columns are filled even if
     * never set.
     */
    @Column(name = FEATURED, notNull = true)
    public Boolean featured = Boolean.FALSE;
    @Column(name = IS_ONLINE, notNull = true)
    public Boolean isOnline = Boolean.FALSE;
    @Column(name = IS_NEW, notNull = true)
    public Boolean isNew = Boolean.FALSE;
    /**
     * numLikes starts at 0 on a new object, but the column allows null, so a loaded value can
     * still be null and needs a check before unboxing.
     */
    @Column(name = NUM_LIKES)
    public Integer numLikes = 0;
    /**
     * The two referencedBy flags start false and are NOT NULL; nothing in this class changes them
     * after construction.
     */
    @Column(name = REFERENCED_BY_REQS_FRAG, notNull = true)
    public Boolean referencedByReqsFrag = Boolean.FALSE;
    @Column(name = REFERENCED_BY_PROFILE_ACTIVITY, notNull = true)
    public Boolean referencedByProfileActivity = Boolean.FALSE;

}
