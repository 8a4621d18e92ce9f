/*
 * Maps one row of the SQLite table "promotions" through ActiveAndroid: a record with a userId, two
 * required ids named promotionTxId and promotionRxId, a required message and revealed flag, plus
 * names, gender, birth year, optional location and rate, profile media fields, a like count and
 * display flags laid out like those of DbMatchReq. Each constant is the column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "promotions")
public class DbPromotion extends Model {

    public static final String USER_ID = "userId";
    public static final String PROMOTION_TX_ID = "promotionTxId";
    public static final String PROMOTION_RX_ID = "promotionRxId";
    public static final String PROMOTION_MESSAGE = "promotionMessage";
    public static final String REVEALED = "revealed";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String GENDER = "gender";
    public static final String BIRTH_YEAR = "birthYear";
    public static final String LOC_LAT = "locLat";
    public static final String LOC_LONG = "locLong";
    public static final String CLEAN_RATE = "cleanRate";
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

    @Column(name = USER_ID, notNull = true)
    public Long userId;
    /**
     * Both ids are required and independent; no constraint shown makes either one, or the pair,
     * unique.
     */
    @Column(name = PROMOTION_TX_ID, notNull = true)
    public Long promotionTxId;
    @Column(name = PROMOTION_RX_ID, notNull = true)
    public Long promotionRxId;
    @Column(name = PROMOTION_MESSAGE, notNull = true)
    public String promotionMessage;
    /**
     * revealed has no default, so a new object must have it set before save or SQLite rejects the
     * row for the NOT NULL column.
     */
    @Column(name = REVEALED, notNull = true)
    public Boolean revealed;
    @Column(name = FIRST_NAME, notNull = true)
    public String firstName;
    @Column(name = LAST_NAME, notNull = true)
    public String lastName;
    @Column(name = GENDER, notNull = true)
    public String gender;
    @Column(name = BIRTH_YEAR, notNull = true)
    public Integer birthYear;
    /**
     * locLat, locLong and cleanRate allow null and are unrelated in the schema, so each needs its
     * own null check.
     */
    @Column(name = LOC_LAT)
    public Double locLat;
    @Column(name = LOC_LONG)
    public Double locLong;
    @Column(name = CLEAN_RATE)
    public Double cleanRate;
    @Column(name = CREATION_TIME, notNull = true)
    public Double creationTime;
    /**
     * highlight, like revealed, is NOT NULL without a default and must be assigned before the
     * first save.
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
     * These three flags start false on a new object, so their NOT NULL columns are filled without
     * explicit assignment.
     */
    @Column(name = FEATURED, notNull = true)
    public Boolean featured = Boolean.FALSE;
    @Column(name = IS_ONLINE, notNull = true)
    public Boolean isOnline = Boolean.FALSE;
    @Column(name = IS_NEW, notNull = true)
    public Boolean isNew = Boolean.FALSE;
    /**
     * numLikes starts at 0 but the column allows null, so a stored null survives loading and must
     * be checked before unboxing.
     */
    @Column(name = NUM_LIKES)
    public Integer numLikes = 0;

}
