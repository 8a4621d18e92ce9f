/*
 * Maps one row of the SQLite table "chats" through ActiveAndroid: an entry tied to a userId and
 * matchId, with names, a creation time, an optional message, tag and picture fields, profile media
 * fields and a read flag. Each constant is the column name of the field it annotates.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "chats")
public class DbChat extends Model {

    public static final String USER_ID = "userId";
    public static final String MATCH_ID = "matchId";
    public static final String CHAT_ID = "chatId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String MESSAGE = "msg";
    public static final String HAS_READ = "hasRead";
    public static final String TAG = "tag";
    public static final String CREATION_TIME = "creationTime";
    public static final String PIC_S3 = "picS3";
    public static final String PIC_COLOR = "picColor";
    public static final String INTRO_TEXT = "introText";
    public static final String PROFILE_PIC_S3 = "profilePicS3";
    public static final String PROFILE_GIF_S3 = "profileGifS3";
    public static final String PROFILE_VID_S3 = "profileVidS3";
    public static final String PROFILE_COLOR = "profileColor";

    @Column(name = USER_ID, notNull = true)
    public Long userId;
    @Column(name = MATCH_ID, notNull = true)
    public Long matchId;
    /**
     * chatId is the indexed column, yet it may be null, unlike userId and matchId, so a row
     * without it is still stored.
     */
    @Column(name = CHAT_ID, index = true)
    public Long chatId;
    @Column(name = FIRST_NAME, notNull = true)
    public String firstName;
    @Column(name = LAST_NAME, notNull = true)
    public String lastName;
    @Column(name = CREATION_TIME, notNull = true)
    public Double creationTime;
    /**
     * msg, tag and every picture and profile column allow null, so a row may carry none of them;
     * tag must be null-checked before unboxing.
     */
    @Column(name = MESSAGE)
    public String msg;
    @Column(name = TAG)
    public Integer tag;
    /**
     * Starts false on a new object so the NOT NULL column has a value even if the caller never
     * sets it; loading a row from the table replaces this default with the stored value.
     */
    @Column(name = HAS_READ, notNull = true)
    public Boolean hasRead = Boolean.FALSE;
    @Column(name = PIC_S3)
    public String picS3;
    @Column(name = PIC_COLOR)
    public String picColor;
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

}
