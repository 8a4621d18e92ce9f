/*
 * Maps the SQLite table "settings" through ActiveAndroid: four fetch flags, per-kind notification
 * switches, search filters for gender, age and distance, a matching set of promotion filters with
 * keywords and a message, and assorted display and UI-state flags. Nothing in the class limits the
 * table to one row, so code reading settings has to pick which row it uses. Each constant is the
 * column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "settings")
public class DbSetting extends Model {

    public static final String NEED_TO_GET_MY_USER_INFO = "needToGetMyUserInfo";
    public static final String NEED_TO_GET_MY_MATCH_INFO = "needToGetMyMatchInfo";
    public static final String NEED_TO_GET_MY_REQ_INFO = "needToGetMyReqInfo";
    public static final String NEED_TO_GET_MY_QUIZ_INFO = "needToGetMyQuizInfo";
    public static final String NOTIF_LIKE = "notifLike";
    public static final String NOTIF_PROFILE_PIC = "notifProfilePic";
    public static final String NOTIF_FEATURED_USER = "notifFeaturedUser";
    public static final String NOTIF_NEW_USER = "notifNewUser";
    public static final String NOTIF_ANSWER = "notifAnswer";
    public static final String NOTIF_MATCH_REQ = "notifMatchReq";
    public static final String NOTIF_MATCH = "notifMatch";
    public static final String NOTIF_CHAT = "notifChat";
    public static final String NOTIF_PROMOTION = "notifPromotion";
    public static final String ALLOW_MALE = "allowMale";
    public static final String ALLOW_FEMALE = "allowFemale";
    public static final String AGE_MIN = "ageMin";
    public static final String AGE_MAX = "ageMax";
    public static final String DISTANCE_MAX = "distanceMax";
    public static final String PROMOTION_ALLOW_MALE = "promotionAllowMale";
    public static final String PROMOTION_ALLOW_FEMALE = "promotionAllowFemale";
    public static final String PROMOTION_KEYWORDS = "promotionKeywords";
    public static final String PROMOTION_AGE_MIN = "promotionAgeMin";
    public static final String PROMOTION_AGE_MAX = "promotionAgeMax";
    public static final String PROMOTION_DISTANCE_MAX = "promotionDistanceMax";
    public static final String PROMOTION_MESSAGE = "promotionMessage";
    public static final String PROMOTION_NEW_USERS_ONLY = "promotionNewUsersOnly";
    public static final String ALLOW_NOTIFS = "allowNotifs";
    public static final String ALLOW_SEARCH = "allowSearch";
    public static final String PRO_EXP_TIME = "proExpTime";
    public static final String HIDE_FROM_FB_FRIENDS = "hideFromFbFriends";
    public static final String CLEAR_TO_OTHERS = "clearToOthers";
    public static final String SORT_KIND = "sortKind";
    public static final String THE_NEW_USERS_ONLY = "theNewUsersOnly";
    public static final String UNREVEALED_USERS_ONLY = "unrevealedUsersOnly";
    public static final String DISPLAY_IN_KM = "displayInKm";
    public static final String AUTO_MOVE_TO_PREMIUM_TAB = "autoMoveToPremiumTab";
    public static final String SHOW_QUIZ_ANSWER_TIP = "showQuizAnswerTip";
    public static final String DID_SHOW_AUTO_EXPLAINER_VIDEO = "didShowAutoExplainerVideo";
    public static final String GIF_ANIMATION = "gifAnimation";
    public static final String SHOW_RATE_DIALOG_IF_NEEDED = "showRateDialogIfNeeded";
    public static final String NEEDS_REFRESH_MEET_FRAG = "needsRefreshMeetFrag";
    public static final String NEEDS_REFRESH_QUIZS_ACTIVITY = "needsRefreshQuizsActivity";
    public static final String SCROLL_TO_BOTTOM_QUIZS_ACTIVITY = "scrollToBottomQuizsActivity";


    /**
     * These four flags and showQuizAnswerTip are the only NOT NULL columns, each with a true
     * default, so a newly built object starts with all four need-to-get flags true.
     */
    @Column(name = NEED_TO_GET_MY_USER_INFO, notNull = true)
    public Boolean needToGetMyUserInfo = Boolean.TRUE;
    @Column(name = NEED_TO_GET_MY_MATCH_INFO, notNull = true)
    public Boolean needToGetMyMatchInfo = Boolean.TRUE;
    @Column(name = NEED_TO_GET_MY_REQ_INFO, notNull = true)
    public Boolean needToGetMyReqInfo = Boolean.TRUE;
    @Column(name = NEED_TO_GET_MY_QUIZ_INFO, notNull = true)
    public Boolean needToGetMyQuizInfo = Boolean.TRUE;
    /**
     * The notif switches have no default and allow null, so a row saved before they are set stores
     * null; if (s.notifChat) on such a row throws NullPointerException.
     */
    @Column(name = NOTIF_LIKE)
    public Boolean notifLike;
    @Column(name = NOTIF_PROFILE_PIC)
    public Boolean notifProfilePic;
    @Column(name = NOTIF_FEATURED_USER)
    public Boolean notifFeaturedUser;
    @Column(name = NOTIF_NEW_USER)
    public Boolean notifNewUser;
    @Column(name = NOTIF_ANSWER)
    public Boolean notifAnswer;
    @Column(name = NOTIF_MATCH_REQ)
    public Boolean notifMatchReq;
    @Column(name = NOTIF_MATCH)
    public Boolean notifMatch;
    @Column(name = NOTIF_CHAT)
    public Boolean notifChat;
    @Column(name = NOTIF_PROMOTION)
    public Boolean notifPromotion;
    /**
     * allowMale and allowFemale are separate nullable flags, so both can be false or null at once;
     * nothing here requires either to be true.
     */
    @Column(name = ALLOW_MALE)
    public Boolean allowMale;
    @Column(name = ALLOW_FEMALE)
    public Boolean allowFemale;
    /**
     * ageMin and ageMax are independent columns with no check that ageMin <= ageMax, so a pair
     * such as 40 and 25 is stored as given; distanceMax carries no unit in the schema.
     */
    @Column(name = AGE_MIN)
    public Integer ageMin;
    @Column(name = AGE_MAX)
    public Integer ageMax;
    @Column(name = DISTANCE_MAX)
    public Integer distanceMax;
    /**
     * The promotion filters have their own columns, so changing the search filters above leaves
     * them unchanged.
     */
    @Column(name = PROMOTION_ALLOW_MALE)
    public Boolean promotionAllowMale;
    @Column(name = PROMOTION_ALLOW_FEMALE)
    public Boolean promotionAllowFemale;
    @Column(name = PROMOTION_KEYWORDS)
    public String promotionKeywords;
    /**
     * promotionAgeMin and promotionAgeMax, like ageMin and ageMax, are not checked against each
     * other.
     */
    @Column(name = PROMOTION_AGE_MIN)
    public Integer promotionAgeMin;
    @Column(name = PROMOTION_AGE_MAX)
    public Integer promotionAgeMax;
    @Column(name = PROMOTION_DISTANCE_MAX)
    public Integer promotionDistanceMax;
    @Column(name = PROMOTION_MESSAGE)
    public String promotionMessage;
    @Column(name = PROMOTION_NEW_USERS_ONLY)
    public Boolean promotionNewUsersOnly;
    @Column(name = ALLOW_NOTIFS)
    public Boolean allowNotifs;
    @Column(name = ALLOW_SEARCH)
    public Boolean allowSearch;
    /**
     * proExpTime is a nullable Double, the same type as the time columns in the other tables, so
     * comparisons with them need no conversion.
     */
    @Column(name = PRO_EXP_TIME)
    public Double proExpTime;
    @Column(name = HIDE_FROM_FB_FRIENDS)
    public Boolean hideFromFbFriends;
    @Column(name = CLEAR_TO_OTHERS)
    public Boolean clearToOthers;
    /**
     * sortKind is free text; the schema accepts any string or null.
     */
    @Column(name = SORT_KIND)
    public String sortKind;
    /**
     * These two start false on a new object, but unlike showQuizAnswerTip their columns allow
     * null, so a stored null still needs a check before unboxing.
     */
    @Column(name = THE_NEW_USERS_ONLY)
    public Boolean theNewUsersOnly = Boolean.FALSE;
    @Column(name = UNREVEALED_USERS_ONLY)
    public Boolean unrevealedUsersOnly = Boolean.FALSE;
    @Column(name = DISPLAY_IN_KM)
    public Boolean displayInKm;
    @Column(name = AUTO_MOVE_TO_PREMIUM_TAB)
    public Boolean autoMoveToPremiumTab;
    @Column(name = SHOW_QUIZ_ANSWER_TIP, notNull = true)
    public Boolean showQuizAnswerTip = Boolean.TRUE;
    @Column(name = DID_SHOW_AUTO_EXPLAINER_VIDEO)
    public Boolean didShowAutoExplainerVideo;
    @Column(name = GIF_ANIMATION)
    public Boolean gifAnimation;
    @Column(name = SHOW_RATE_DIALOG_IF_NEEDED)
    public Boolean showRateDialogIfNeeded;
    /**
     * The three UI-state flags below have no default and allow null, so each must be null-checked
     * before unboxing.
     */
    @Column(name = NEEDS_REFRESH_MEET_FRAG)
    public Boolean needsRefreshMeetFrag;
    @Column(name = NEEDS_REFRESH_QUIZS_ACTIVITY)
    public Boolean needsRefreshQuizsActivity;
    @Column(name = SCROLL_TO_BOTTOM_QUIZS_ACTIVITY)
    public Boolean scrollToBottomQuizsActivity;

}
