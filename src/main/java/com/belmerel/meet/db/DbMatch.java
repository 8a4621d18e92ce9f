/*
 * Maps one row of the SQLite table "matchs" through ActiveAndroid: a userId and matchId with a
 * required matchReqId, an optional chatId, names, creation and sort times, the latest chat time,
 * text and picture, profile media fields, and display flags. matchReqId and chatId use the same
 * column names as DbMatchReq and DbChat, but no foreign key joins the tables, so keeping them
 * consistent is up to the code that writes rows. Each constant is the column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "matchs")
public class DbMatch extends Model {

    public static final String USER_ID = "userId";
    public static final String MATCH_ID = "matchId";
    public static final String MATCH_REQ_ID = "matchReqId";
    public static final String CHAT_ID = "chatId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String CREATION_TIME = "creationTime";
    public static final String SORT_TIME = "sortTime";
    public static final String CHAT_TIME = "chatTime";
    public static final String CHAT_MSG = "chatMsg";
    public static final String HIGHLIGHT = "highlight";
    public static final String CHAT_PIC_S3 = "chatPicS3";
    public static final String CHAT_PIC_COLOR = "chatPicColor";
    public static final String INTRO_TEXT = "introText";
    public static final String PROFILE_PIC_S3 = "profilePicS3";
    public static final String PROFILE_GIF_S3 = "profileGifS3";
    public static final String PROFILE_VID_S3 = "profileVidS3";
    public static final String PROFILE_COLOR = "profileColor";
    public static final String FEATURED = "featured";
    public static final String IS_ONLINE = "isOnline";
    public static final String IS_NEW = "isNew";
    public static final String REFERENCED_BY_MATCHS_FRAG = "referencedByMatchsFrag";
    public static final String REFERENCED_BY_CHAT_ACTIVITY = "referencedByChatActivity";

    @Column(name = USER_ID, notNull = true)
    public Long userId;
    @Column(name = MATCH_ID, notNull = true)
    public Long matchId;
    @Column(name = MATCH_REQ_ID, notNull = true)
    public Long matchReqId;
    /**
     * chatId and the chat preview columns below may be null; chatTime in particular must be
     * null-checked before unboxing.
     */
    @Column(name = CHAT_ID)
    public Long chatId;
    @Column(name = FIRST_NAME, notNull = true)
    public String firstName;
    @Column(name = LAST_NAME, notNull = true)
    public String lastName;
    @Column(name = CREATION_TIME, notNull = true)
    public Double creationTime;
    /**
     * sortTime is required and kept apart from creationTime and chatTime, so any order by it
     * reflects only what writers store; SQLite rejects a row saved with it null.
     */
    @Column(name = SORT_TIME, notNull = true)
    public Double sortTime;
    @Column(name = CHAT_TIME)
    public Double chatTime;
    @Column(name = CHAT_MSG)
    public String chatMsg;
    /**
     * highlight is NOT NULL but has no default, unlike the flags further down, so it must be set
     * before every first save.
     */
    @Column(name = HIGHLIGHT, notNull = true)
    public Boolean highlight;
    @Column(name = CHAT_PIC_S3)
    public String chatPicS3;
    @Column(name = CHAT_PIC_COLOR)
    public String chatPicColor;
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
     * These five flags start false on a new object, giving each NOT NULL column a value without
     * the caller setting it.
     */
    @Column(name = FEATURED, notNull = true)
    public Boolean featured = Boolean.FALSE;
    @Column(name = IS_ONLINE, notNull = true)
    public Boolean isOnline = Boolean.FALSE;
    @Column(name = IS_NEW, notNull = true)
    public Boolean isNew = Boolean.FALSE;
    /**
     * The two referencedBy flags are plain columns; nothing in this class sets, clears or checks
     * them, so they stay as the last writer left them.
     */
    @Column(name = REFERENCED_BY_MATCHS_FRAG, notNull = true)
    public Boolean referencedByMatchsFrag = Boolean.FALSE;
    @Column(name = REFERENCED_BY_CHAT_ACTIVITY, notNull = true)
    public Boolean referencedByChatActivity = Boolean.FALSE;

}
