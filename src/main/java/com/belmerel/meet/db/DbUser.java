/*
 * Maps one row of the SQLite table "users" through ActiveAndroid: a profile keyed by an indexed
 * userId with three required modification times, names, birth year, keywords and language fields,
 * optional gender, location, city and country fields, a stored distance and rate, media fields,
 * and status and display flags. userModTime and quizModTime share column names with DbBrief. Each
 * constant is the column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "users")
public class DbUser extends Model {

    public static final String USER_ID = "userId";
    public static final String USER_MODS_TIME = "userModTime";
    public static final String LOCAL_MODS_TIME = "localModTime";
    public static final String QUIZ_MODS_TIME = "quizModTime";
    public static final String MATCH_REQ_STATUS = "matchReqStatus";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String GENDER = "gender";
    public static final String BIRTH_YEAR = "birthYear";
    public static final String LOC_LAT = "locLat";
    public static final String LOC_LONG = "locLong";
    public static final String CITY_NAME = "cityName";
    public static final String SUB_CITY_NAME = "subCityName";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String KEYWORDS = "keywords";
    public static final String LANG_CODE = "langCode";
    public static final String LANGUAGES = "languages";
    public static final String DISTANCE_FROM_ME = "distanceFromMe";
    public static final String CLEAN_RATE = "cleanRate";
    public static final String FACE_DETECTED = "faceDetected";
    public static final String FORCE_UPDATE = "forceUpate";
    public static final String VERIFIED = "verified";
    public static final String NEED_TO_ANSWER = "needToAnswer";
    public static final String BLOCKED = "blocked";
    public static final String REVEALED = "revealed";
    public static final String INTRO_TEXT = "introText";
    public static final String PROFILE_PIC_S3 = "profilePicS3";
    public static final String PROFILE_GIF_S3 = "profileGifS3";
    public static final String PROFILE_VID_S3 = "profileVidS3";
    public static final String PROFILE_COLOR = "profileColor";
    public static final String FEATURED = "featured";
    public static final String IS_ONLINE = "isOnline";
    public static final String IS_NEW = "isNew";
    public static final String IS_SAFE = "isSafe";
    public static final String NUM_LIKES = "numLikes";
    public static final String NEED_TO_GET_QUIZS = "needToGetQuizs";

    /**
     * The index speeds lookups by userId but is not unique, so nothing shown stops two rows for
     * one user.
     */
    @Column(name = USER_ID, index = true, notNull = true)
    public Long userId;
    /**
     * All three modification times are NOT NULL with no default, so each must be set before save
     * or SQLite rejects the row.
     */
    @Column(name = USER_MODS_TIME, notNull = true)
    public Double userModTime;
    @Column(name = LOCAL_MODS_TIME, notNull = true)
    public Double localModTime;
    @Column(name = QUIZ_MODS_TIME, notNull = true)
    public Double quizModTime;
    @Column(name = MATCH_REQ_STATUS)
    public String matchReqStatus;
    @Column(name = FIRST_NAME, notNull = true)
    public String firstName;
    @Column(name = LAST_NAME, notNull = true)
    public String lastName;
    /**
     * gender may be null here, while DbMatchReq and DbPromotion require it.
     */
    @Column(name = GENDER)
    public String gender;
    @Column(name = BIRTH_YEAR, notNull = true)
    public Integer birthYear;
    @Column(name = LOC_LAT)
    public Double locLat;
    @Column(name = LOC_LONG)
    public Double locLong;
    @Column(name = CITY_NAME)
    public String cityName;
    @Column(name = SUB_CITY_NAME)
    public String subCityName;
    @Column(name = COUNTRY_CODE)
    public String countryCode;
    /**
     * keywords, langCode and languages are required strings; an empty string passes the NOT NULL
     * check where null does not.
     */
    @Column(name = KEYWORDS, notNull = true)
    public String keywords;
    @Column(name = LANG_CODE, notNull = true)
    public String langCode;
    @Column(name = LANGUAGES, notNull = true)
    public String languages;
    /**
     * distanceFromMe is stored, not derived from locLat and locLong in this class, so it holds
     * whatever value was last saved.
     */
    @Column(name = DISTANCE_FROM_ME)
    public Double distanceFromMe;
    @Column(name = CLEAN_RATE)
    public Double cleanRate;
    /**
     * faceDetected and forceUpate start false on a new object, but their columns allow null, so a
     * loaded row may still hold null.
     */
    @Column(name = FACE_DETECTED)
    public Boolean faceDetected = Boolean.FALSE;
    @Column(name = FORCE_UPDATE)
    public Boolean forceUpate = Boolean.FALSE;
    /**
     * verified, needToAnswer and revealed are NOT NULL with no default and must be set before
     * save; blocked alone among these four may be null.
     */
    @Column(name = VERIFIED, notNull = true)
    public Boolean verified;
    @Column(name = NEED_TO_ANSWER, notNull = true)
    public Boolean needToAnswer;
    @Column(name = BLOCKED)
    public Boolean blocked;
    @Column(name = REVEALED, notNull = true)
    public Boolean revealed;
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
     * featured, isOnline and isNew start false and are NOT NULL, while isSafe starts false but its
     * column allows null.
     */
    @Column(name = FEATURED, notNull = true)
    public Boolean featured = Boolean.FALSE;
    @Column(name = IS_ONLINE, notNull = true)
    public Boolean isOnline = Boolean.FALSE;
    @Column(name = IS_SAFE)
    public Boolean isSafe = Boolean.FALSE;
    @Column(name = IS_NEW, notNull = true)
    public Boolean isNew = Boolean.FALSE;
    /**
     * needToGetQuizs starts true on a new object and is NOT NULL, so a fresh row always stores a
     * value for it.
     */
    @Column(name = NEED_TO_GET_QUIZS, notNull = true)
    public Boolean needToGetQuizs = Boolean.TRUE;
    /**
     * numLikes starts at 0, but the column allows null, so a loaded value needs a null check
     * before unboxing.
     */
    @Column(name = NUM_LIKES)
    public Integer numLikes = 0;

}
