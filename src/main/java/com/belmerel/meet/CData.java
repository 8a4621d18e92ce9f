/*
 * Keeps the local ActiveAndroid database in step with parsed server replies, and answers a few
 * questions about the local session such as token refresh and purchase state. Each save…Ok method
 * takes one reply object, finds the matching row by its server id or creates one, copies the
 * reply's fields over and saves it; several of them return the saved rows in reply order for the
 * caller to display. The same person's name, pictures and status are stored in user, quiz-answer,
 * match-request, match and promotion rows, so the four sync methods copy a fresh profile from one
 * row onto the other tables, and they skip the signed-in user. The signed-in user is identified by
 * the id CClient holds. The settings row is cached in memory until reset drops it along with the
 * database.
 */
package com.belmerel.meet;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbChat;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbMatchReqAnswer;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbPromotion;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbQuizAnswer;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.xml.XmlBriefGetOk;
import com.belmerel.meet.xml.XmlChat;
import com.belmerel.meet.xml.XmlChatGetOk;
import com.belmerel.meet.xml.XmlChatNewOk;
import com.belmerel.meet.xml.XmlMatch;
import com.belmerel.meet.xml.XmlMatchDelOk;
import com.belmerel.meet.xml.XmlMatchGetOk;
import com.belmerel.meet.xml.XmlMatchReq;
import com.belmerel.meet.xml.XmlMatchReqAnswer;
import com.belmerel.meet.xml.XmlMatchReqAnswerOk;
import com.belmerel.meet.xml.XmlMatchReqGetOk;
import com.belmerel.meet.xml.XmlMatchReqNewOk;
import com.belmerel.meet.xml.XmlMatchReqSetOk;
import com.belmerel.meet.xml.XmlMatchSetOk;
import com.belmerel.meet.xml.XmlMedia;
import com.belmerel.meet.xml.XmlMediaGetOk;
import com.belmerel.meet.xml.XmlPromotion;
import com.belmerel.meet.xml.XmlPromotionGetOk;
import com.belmerel.meet.xml.XmlPromotionSetOk;
import com.belmerel.meet.xml.XmlPurchaseNewOk;
import com.belmerel.meet.xml.XmlPurchaseRestoreOk;
import com.belmerel.meet.xml.XmlQuiz;
import com.belmerel.meet.xml.XmlQuizAnswerOk;
import com.belmerel.meet.xml.XmlQuizAnswerOkAnswer;
import com.belmerel.meet.xml.XmlQuizDelOk;
import com.belmerel.meet.xml.XmlQuizGetOk;
import com.belmerel.meet.xml.XmlQuizMoveOk;
import com.belmerel.meet.xml.XmlQuizMoveQuiz;
import com.belmerel.meet.xml.XmlQuizNewOk;
import com.belmerel.meet.xml.XmlUpdateGetOk;
import com.belmerel.meet.xml.XmlUpdateGetOkUpdate;
import com.belmerel.meet.xml.XmlUser;
import com.belmerel.meet.xml.XmlUserGetOk;
import com.belmerel.meet.xml.XmlUserLikeOk;
import com.belmerel.meet.xml.XmlUserRateOk;
import com.belmerel.meet.xml.XmlUserSearchOk;
import com.belmerel.meet.xml.XmlUserSetOk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

/**
 * Process-wide store reached through getInstance; every caller shares the one cached settings
 * object, so a change made through getSetting is visible everywhere at once, even before it is
 * saved.
 */
public class CData {
    /**
     * Cached settings row. It is filled by the first getSetting call and set back to null by
     * reset, so the next call reads from the recreated database instead of holding an object whose
     * row was wiped.
     */
    private DbSetting dbSetting;
    private List<DbPromotion> dbPromotions;

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds INSTANCE, only when
     * getInstance first touches it, and class initialization runs exactly once, so all callers
     * receive the same object without explicit locking.
     */
    private static class Singleton {
        private static final CData INSTANCE = new CData();
    }

    /**
     * Private so the holder's instance is the only one; nothing is loaded here, because every
     * piece of state is read lazily by the getters on first use.
     */
    private CData() {

    }

    public static CData getInstance() {
        return CData.Singleton.INSTANCE;
    }
    
    /**
     * Returns the one settings row and is never null. On first use it reads the first DbSetting in
     * the table and, if the table is empty, inserts a default row so later saves update that row
     * instead of adding another. Later calls skip the query and return the cached object, so edits
     * through it reach the database only when a caller saves.
     */
    public DbSetting getSetting()
    {
        if (dbSetting == null) {
            // executeSingle yields the first matching row or null, which is why the empty table
            // case is handled just below.
            dbSetting = new Select().from(DbSetting.class).executeSingle();
            if (dbSetting == null) {
                dbSetting = new DbSetting();
                dbSetting.save();
            }
        }
        
        return dbSetting;
    }
    
    /**
     * Looks up the signed-in user's own row by the id CClient holds. It returns null when no one
     * is signed in, and also when that profile has not yet been stored by saveUserGetOk. Each call
     * runs a fresh query and returns a new object, so a caller must save the instance it edited.
     */
    public DbUser getMe()
    {
        Long myUserId = CClient.getInstance().getMyUserId();
        if (myUserId == null) {
            return null;
        }
        
        return new Select().from(DbUser.class).where("userId = ?", myUserId).executeSingle();
    }
    
    /**
     * Reads the brief row for the signed-in user; these rows are written by saveBriefGetOk and
     * have their quiz time refreshed by the quiz methods below. Null when signed out or when no
     * brief has been stored yet.
     */
    public DbBrief getBrief()
    {
        Long myUserId = CClient.getInstance().getMyUserId();
        if (myUserId == null) {
            return null;
        }
        
        return new Select().from(DbBrief.class).where("userId = ?", myUserId).executeSingle();
    }
    
    /**
     * Wipes every locally stored record. The cached settings are dropped before the database is
     * rebuilt; otherwise getSetting would keep handing out an object for a row that no longer
     * exists, and saving it would write stale preferences into the new database.
     */
    public void reset()
    {
        // Debug log line built from this class's name and the current method name.
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        
        dbSetting = null;

        // clears all local data by recreating the database
        CApp.getInstance().recreateDB();
    }
    
    /**
     * Logging out clears all local data exactly the way reset does, so the next account starts
     * with an empty database and fresh default settings.
     */
    public void didLogout()
    {
        reset();
    }
    
    /**
     * Decides from stored preferences whether the auth token should be refreshed. The result is
     * true when no token is stored, when the expiry is unset (0), or when less than the configured
     * margin remains. Example: if TOKEN_UPDATE_BEFORE were 3600 and the token expired 1,800,000 ms
     * from now, then now + 3,600,000 exceeds the expiry, so a refresh is needed; with 7,200,000 ms
     * left it is not.
     */
    public boolean needToUpdateToken()
    {
        boolean needToUpdateToken = true;
        
        String token = CPrefs.get("token", (String) null);
        // The expiry is kept in milliseconds, like Date.getTime, and 0 is the default that marks
        // it as unset.
        Long tokenExpTime = CPrefs.get("tokenExpTime", 0L);
        
        if (!CUtil.isEmptyString(token) && tokenExpTime != 0) {
            long now = (new Date()).getTime();
            
            // The margin is multiplied by 1000, so CConfig.TOKEN_UPDATE_BEFORE is counted in
            // seconds while the stored expiry is in milliseconds; an expiry exactly at the margin
            // still counts as fresh because the test uses <=.
            if (now + (CConfig.TOKEN_UPDATE_BEFORE * 1000) <= tokenExpTime) {
                needToUpdateToken = false;
            }
        }
        
        return needToUpdateToken;
    }
    
    /**
     * True when no pro expiry is stored or when it lies before the current time, both measured as
     * CUtil timestamps. An expiry equal to now still counts as active, because only a strictly
     * smaller value triggers. The expiry is set by saveUserGetOk for the own profile and by the
     * two purchase methods.
     */
    public boolean needToPurchase()
    {
        DbSetting dbSetting = getSetting();
        if (dbSetting.proExpTime == null || dbSetting.proExpTime < CUtil.getTimestampFromDate(new Date())) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Deletes match requests that no screen has claimed. A row survives while either flag is 1,
     * and the flags are changed only by saveMatchReqGetOk when it is given a non-null value, so a
     * screen must release its claim through that path before this call can remove the rows.
     */
    public void deleteUnreferencedMatchReqs()
    {
        new Delete()
                .from(DbMatchReq.class)
                .where("NOT (referencedByReqsFrag = 1 OR referencedByProfileActivity = 1)")
                .execute();
    }
    
    /**
     * Same clean-up for matches. It keeps rows claimed by the matches list or the chat screen, and
     * those flags are set or cleared only through saveMatchGetOk.
     */
    public void deleteUnreferencedMatchs()
    {
        new Delete()
                .from(DbMatch.class)
                .where("NOT (referencedByMatchsFrag = 1 OR referencedByChatActivity = 1)")
                .execute();
    }
    
    /**
     * Finds a media row by title in the signed-in user's language and falls back to English.
     * Example: title "intro" with langCode "fr" first tries ("intro", "fr"); if that row is
     * missing or has an empty url, it tries ("intro", "en") and returns null if that fails too.
     * With no signed-in user or no langCode, English is tried once, and a miss returns null
     * without a second query.
     */
    public DbMedia getMedia(String title)
    {
        // An empty or null title returns null before any query is run.
        if (CUtil.isEmptyString(title)) {
            return null;
        }
        
        String langCode = null;
        
        DbUser dbUser = getMe();
        if (dbUser != null && !CUtil.isEmptyString(dbUser.langCode)) {
            langCode = dbUser.langCode;
        }
        if (langCode == null) {
            langCode = "en";
        }
        
        DbMedia dbMedia = new Select()
                .from(DbMedia.class)
                .where("title = ? AND langCode = ?", title, langCode)
                .executeSingle();
        
        // A row with an empty url is treated the same as a missing row, so callers can rely on a
        // non-null result carrying a usable url.
        if (dbMedia == null || CUtil.isEmptyString(dbMedia.url)) {
            if (!langCode.equals("en")) {
                langCode = "en";
                
                dbMedia = new Select()
                        .from(DbMedia.class)
                        .where("title = ? AND langCode = ?", title, langCode)
                        .executeSingle();
                
                if (dbMedia == null || CUtil.isEmptyString(dbMedia.url)) {
                    return null;
                }
            } else {
                return null;
            }
        }
        
        return dbMedia;
    }
    
    /**
     * Stores nothing in the database. It only scans the listed updates and, when one declares an
     * API version above 1.1, logs an "Old Client" event, calls CUtil.hideHUD and shows an error
     * alert. The context is used to build the alert and to read its strings, so it has to be able
     * to show a dialog.
     */
    public void saveUpdateGetOk(Context context, XmlUpdateGetOk xmlUpdateGetOk)
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(xmlUpdateGetOk);
        
        boolean shouldShowOldClientPopup = false;
        
        // a newer API version than this client's means the client is outdated
        if (xmlUpdateGetOk.updates != null) {
            for (XmlUpdateGetOkUpdate xmlUpdate : xmlUpdateGetOk.updates) {
                // Entries with a null version are skipped, and the first entry above 1.1 ends the
                // loop, so at most one alert is shown per reply.
                if (xmlUpdate.apiVersion != null && xmlUpdate.apiVersion > Double.valueOf("1.1")) {
                    shouldShowOldClientPopup = true;
                    break;
                }
            }
        }
        
        // When no update qualifies, nothing happens at all: no log entry and no HUD change.
        if (shouldShowOldClientPopup) {
            CUtil.logEvent("Old Client");
            
            CUtil.hideHUD();
            
            // Uses the error style, and takes both the title and the message from string
            // resources, so the text follows the device language.
            CAlertView alertView = new CAlertView(context, CAlertView.STYLE_ERROR);
            alertView.setTitle(context.getString(R.string.old_client_title), context.getString(R.string.old_client_msg));
            alertView.show();
        }
    }
    
    /**
     * Replaces the whole media table with the server's list. Every row is deleted first, so
     * entries the server dropped disappear, and a reply with a null list leaves the table empty,
     * after which getMedia returns null for every title.
     */
    public void saveMediaGetOk(XmlMediaGetOk xmlMediaGetOk)
    {
        Assert.assertNotNull(xmlMediaGetOk);
        
        new Delete().from(DbMedia.class).execute();
        
        if (xmlMediaGetOk.medias != null) {
            for (XmlMedia xmlMedia : xmlMediaGetOk.medias) {
                DbMedia dbMedia = new DbMedia();

                dbMedia.mediaId = xmlMedia.mediaId;
                dbMedia.title = xmlMedia.title;
                dbMedia.langCode = xmlMedia.langCode;
                dbMedia.url = xmlMedia.url;
                dbMedia.landscape = xmlMedia.landscape;
                
                // Rows are saved one at a time with no transaction around them, so the table can
                // be read while only partly refilled.
                dbMedia.save();
            }
        }
    }
    
    /**
     * Upserts the brief row for the user id in the reply and returns it. The four mod times are
     * overwritten on each call. The four mark values keep their stored value when the reply leaves
     * them null, so a reply that omits one does not reset it. A newly created row gets its userId
     * only here.
     */
    public DbBrief saveBriefGetOk(XmlBriefGetOk xmlBriefGetOk)
    {
        Assert.assertNotNull(xmlBriefGetOk);
        
        DbBrief dbBrief = new Select()
                .from(DbBrief.class)
                .where("userId = ?", xmlBriefGetOk.userId)
                .executeSingle();
        if (dbBrief == null) {
            dbBrief = new DbBrief();
            dbBrief.userId = xmlBriefGetOk.userId;
        }
        
        dbBrief.userModTime = CUtil.getTimestampFromXmlDateTime(xmlBriefGetOk.userModTime);
        dbBrief.quizModTime = CUtil.getTimestampFromXmlDateTime(xmlBriefGetOk.quizModTime);
        
        dbBrief.matchReqModTime = CUtil.getTimestampFromXmlDateTime(xmlBriefGetOk.matchReqModTime);
        dbBrief.matchModTime = CUtil.getTimestampFromXmlDateTime(xmlBriefGetOk.matchModTime);
        
        // Each mark is copied only when present, so a partial reply leaves the earlier values in
        // place.
        if (xmlBriefGetOk.markMeets != null) {
            dbBrief.markMeets = xmlBriefGetOk.markMeets;
        }
        if (xmlBriefGetOk.markRequests != null) {
            dbBrief.markRequests = xmlBriefGetOk.markRequests;
        }
        if (xmlBriefGetOk.markMatchs != null) {
            dbBrief.markMatchs = xmlBriefGetOk.markMatchs;
        }
        if (xmlBriefGetOk.markPromotions != null) {
            dbBrief.markPromotions = xmlBriefGetOk.markPromotions;
        }
        
        dbBrief.save();
        
        return dbBrief;
    }
    
    /**
     * Applies the partial reply that follows a change to the user's own profile or settings. Only
     * non-null fields overwrite: preferences and filters go into the settings row, and location,
     * pictures and intro go into the user's own row. If getMe finds no row, nothing is changed,
     * settings included. The closing syncWithUser returns at once for the signed-in user, so
     * copies in other tables are left as they are.
     */
    public void saveUserSetOk(XmlUserSetOk xmlUserSetOk)
    {
        Assert.assertNotNull(xmlUserSetOk);

        // Loaded before the null check, so even a skipped update may create and save the default
        // settings row.
        DbSetting dbSetting = getSetting();
        
        DbUser dbUser = getMe();
        if (dbUser != null) {
            // Stamps the local change time with the current time, in the same timestamp form CUtil
            // produces for server times.
            dbUser.localModTime = CUtil.getTimestampFromDate(new Date());
            
            if (xmlUserSetOk.allowSearch != null) {
                dbSetting.allowSearch = xmlUserSetOk.allowSearch;
            }
            if (xmlUserSetOk.allowNotifs != null) {
                dbSetting.allowNotifs = xmlUserSetOk.allowNotifs;
            }
            if (xmlUserSetOk.notifAnswer != null) {
                dbSetting.notifAnswer = xmlUserSetOk.notifAnswer;
            }
            if (xmlUserSetOk.notifLike != null) {
                dbSetting.notifLike = xmlUserSetOk.notifLike;
            }
            if (xmlUserSetOk.notifMatchReq != null) {
                dbSetting.notifMatchReq = xmlUserSetOk.notifMatchReq;
            }
            if (xmlUserSetOk.notifMatch != null) {
                dbSetting.notifMatch = xmlUserSetOk.notifMatch;
            }
            if (xmlUserSetOk.notifChat != null) {
                dbSetting.notifChat = xmlUserSetOk.notifChat;
            }
            if (xmlUserSetOk.notifPromotion != null) {
                dbSetting.notifPromotion = xmlUserSetOk.notifPromotion;
            }
            if (xmlUserSetOk.notifNewUser != null) {
                dbSetting.notifNewUser = xmlUserSetOk.notifNewUser;
            }
            if (xmlUserSetOk.notifFeaturedUser != null) {
                dbSetting.notifFeaturedUser = xmlUserSetOk.notifFeaturedUser;
            }
            if (xmlUserSetOk.notifProfilePic != null) {
                dbSetting.notifProfilePic = xmlUserSetOk.notifProfilePic;
            }
            if (xmlUserSetOk.allowMale != null) {
                dbSetting.allowMale = xmlUserSetOk.allowMale;
            }
            if (xmlUserSetOk.allowFemale != null) {
                dbSetting.allowFemale = xmlUserSetOk.allowFemale;
            }
            if (xmlUserSetOk.sortKind != null) {
                dbSetting.sortKind = xmlUserSetOk.sortKind;
            }
            if (xmlUserSetOk.newUsersOnly != null) {
                // The reply's newUsersOnly is stored in the field named theNewUsersOnly;
                // saveUserGetOk uses the same mapping.
                dbSetting.theNewUsersOnly = xmlUserSetOk.newUsersOnly;
            }
            if (xmlUserSetOk.unrevealedUsersOnly != null) {
                dbSetting.unrevealedUsersOnly = xmlUserSetOk.unrevealedUsersOnly;
            }
            if (xmlUserSetOk.displayInKm != null) {
                dbSetting.displayInKm = xmlUserSetOk.displayInKm;
            }
            if (xmlUserSetOk.gifAnimation != null) {
                dbSetting.gifAnimation = xmlUserSetOk.gifAnimation;
            }
            if (xmlUserSetOk.clearToOthers != null) {
                dbSetting.clearToOthers = xmlUserSetOk.clearToOthers;
            }
            if (xmlUserSetOk.hideFromFbFriends != null) {
                dbSetting.hideFromFbFriends = xmlUserSetOk.hideFromFbFriends;
            }
            if (xmlUserSetOk.distanceMax != null) {
                dbSetting.distanceMax = xmlUserSetOk.distanceMax;
            }
            if (xmlUserSetOk.ageMin != null) {
                dbSetting.ageMin = xmlUserSetOk.ageMin;
            }
            if (xmlUserSetOk.ageMax != null) {
                dbSetting.ageMax = xmlUserSetOk.ageMax;
            }

            // From here on the fields belong to the user row rather than to the settings row.
            if (xmlUserSetOk.locLat != null) {
                dbUser.locLat = xmlUserSetOk.locLat;
            }
            if (xmlUserSetOk.locLong != null) {
                dbUser.locLong = xmlUserSetOk.locLong;
            }
            if (xmlUserSetOk.countryCode != null) {
                dbUser.countryCode = xmlUserSetOk.countryCode;
            }
            if (xmlUserSetOk.cityName != null) {
                dbUser.cityName = xmlUserSetOk.cityName;
            }
            if (xmlUserSetOk.subCityName != null) {
                dbUser.subCityName = xmlUserSetOk.subCityName;
            }
            if (xmlUserSetOk.profileColor != null) {
                dbUser.profileColor = xmlUserSetOk.profileColor;
            }
            if (xmlUserSetOk.profilePicS3 != null) {
                dbUser.profilePicS3 = xmlUserSetOk.profilePicS3;
            }
            if (xmlUserSetOk.profileVidS3 != null) {
                dbUser.profileVidS3 = xmlUserSetOk.profileVidS3;
            }
            if (xmlUserSetOk.profileGifS3 != null) {
                dbUser.profileGifS3 = xmlUserSetOk.profileGifS3;
            }
            if (xmlUserSetOk.faceDetected != null) {
                dbUser.faceDetected = xmlUserSetOk.faceDetected;
            }
            if (xmlUserSetOk.isSafe != null) {
                dbUser.isSafe = xmlUserSetOk.isSafe;
            }
            if (xmlUserSetOk.introText != null) {
                dbUser.introText = xmlUserSetOk.introText;
            }

            // Both rows are saved only inside this branch, so a missing own user row leaves the
            // settings untouched in the database.
            dbSetting.save();
            dbUser.save();
            
            syncWithUser(dbUser);
        }
    }
    
    /**
     * Marks the given stored user as blocked, then lets syncWithUser copy the flag and the profile
     * onto that user's other rows. Only quiz-answer rows carry a blocked flag; request, match and
     * promotion rows receive just the profile fields. A null argument fails the assertion.
     */
    public void saveUserBlockOk(DbUser dbUser)
    {
        Assert.assertNotNull(dbUser);
        
        dbUser.blocked = true;
        dbUser.save();
        
        syncWithUser(dbUser);
    }
    
    /**
     * Mirror of saveUserBlockOk. It clears the flag and syncs it the same way, so that user's quiz
     * answers are unblocked as well.
     */
    public void saveUserUnblockOk(DbUser dbUser)
    {
        Assert.assertNotNull(dbUser);
        
        dbUser.blocked = false;
        dbUser.save();
        
        syncWithUser(dbUser);
    }
    
    /**
     * Updates only cleanRate on the target's stored row and does nothing when that user is not
     * stored. No sync follows, so copies of the rate in request and promotion rows keep their old
     * value until the next save of those rows or a sync.
     */
    public void saveUserRateOk(XmlUserRateOk xmlUserRateOk)
    {
        Assert.assertNotNull(xmlUserRateOk);
        
        DbUser dbUser = new Select()
                .from(DbUser.class)
                .where("userId = ?", xmlUserRateOk.targetUserId)
                .executeSingle();
        if (dbUser != null) {
            dbUser.cleanRate = xmlUserRateOk.cleanRate;
            dbUser.save();
        }
    }

    /**
     * A non-null row is updated directly; with null, the row is looked up by targetUserId, and a
     * miss returns without saving anything. Only numLikes changes, and there is no sync, so other
     * tables keep their like counts.
     */
    public void saveUserLikeOk(XmlUserLikeOk xmlUserLikeOk, DbUser dbUser)
    {
        Assert.assertNotNull(xmlUserLikeOk);

        if (dbUser == null) {
            dbUser = new Select()
                    .from(DbUser.class)
                    .where("userId = ?", xmlUserLikeOk.targetUserId)
                    .executeSingle();
            if (dbUser == null) {
                return;
            }
        }

        dbUser.numLikes = xmlUserLikeOk.currNumLikes;
        dbUser.save();
    }
    
    /**
     * Upserts a full profile and returns the saved row. Every field is overwritten, nulls
     * included, and empty colour, picture and intro strings become null. For an existing row, a
     * changed quiz time sets needToGetQuizs so the quizzes are fetched again. For the signed-in
     * user, the settings, the pro expiry and the promotion filters also come from this reply, and
     * so do faceDetected and isSafe. Other users are then synced into the related tables.
     */
    public DbUser saveUserGetOk(XmlUserGetOk xmlUserGetOk)
    {
        Assert.assertNotNull(xmlUserGetOk);

        DbSetting dbSetting = getSetting();

        Long myUserId = CClient.getInstance().getMyUserId();
        // The right-hand side is a primitive long, so == unboxes myUserId and compares values
        // rather than Long objects; userId in the reply must be set, since longValue is called on
        // it.
        boolean isMe = (myUserId != null && myUserId == xmlUserGetOk.userId.longValue());
        
        Double quizModTime = CUtil.getTimestampFromXmlDateTime(xmlUserGetOk.quizModTime);

        // Both branches run the same userId query; the own row is simply reached through getMe.
        DbUser dbUser = isMe ? getMe() : new Select().from(DbUser.class).where("userId = ?", xmlUserGetOk.userId).executeSingle();
        if (dbUser == null) {
            dbUser = new DbUser();
            dbUser.userId = xmlUserGetOk.userId;
        } else {
            // Compares the stored quiz time with the new one. Example: stored 100.0 and reply
            // 120.0 sets needToGetQuizs, which stays set until saveQuizGetOk clears it for this
            // host.
            if (!dbUser.quizModTime.equals(quizModTime)) {
                dbUser.needToGetQuizs = true;
            }
        }
        // A full profile has just arrived, so forceUpate is cleared and the local change time is
        // stamped with now.
        dbUser.forceUpate = false;
        dbUser.localModTime = CUtil.getTimestampFromDate(new Date());
        
        dbUser.userModTime = CUtil.getTimestampFromXmlDateTime(xmlUserGetOk.userModTime);
        dbUser.quizModTime = quizModTime;
        
        // Receiving a profile from the server clears any local block flag, and syncWithUser then
        // carries that onto the user's quiz answers.
        dbUser.blocked = false;

        dbUser.verified = xmlUserGetOk.verified;
        dbUser.revealed = xmlUserGetOk.revealed;
        dbUser.needToAnswer = xmlUserGetOk.needToAnswer;
        dbUser.isOnline = xmlUserGetOk.isOnline;
        dbUser.isNew = xmlUserGetOk.isNew;
        dbUser.featured = xmlUserGetOk.featured;
        dbUser.firstName = xmlUserGetOk.firstName;
        dbUser.lastName = xmlUserGetOk.lastName;
        dbUser.birthYear = xmlUserGetOk.birthYear;
        dbUser.gender = xmlUserGetOk.gender;
        dbUser.languages = xmlUserGetOk.languages;
        dbUser.keywords = xmlUserGetOk.keywords;
        dbUser.langCode = xmlUserGetOk.langCode;
        dbUser.matchReqStatus = xmlUserGetOk.matchReqStatus;
        dbUser.locLat = xmlUserGetOk.locLat;
        dbUser.locLong = xmlUserGetOk.locLong;
        dbUser.countryCode = xmlUserGetOk.countryCode;
        dbUser.cityName = xmlUserGetOk.cityName;
        dbUser.subCityName = xmlUserGetOk.subCityName;
        // Empty strings are stored as null, so other code only has to test for null when deciding
        // whether a colour, picture or intro exists.
        dbUser.profileColor = CUtil.isEmptyString(xmlUserGetOk.profileColor) ? null : xmlUserGetOk.profileColor;
        dbUser.profilePicS3 = CUtil.isEmptyString(xmlUserGetOk.profilePicS3) ? null : xmlUserGetOk.profilePicS3;
        dbUser.profileVidS3 = CUtil.isEmptyString(xmlUserGetOk.profileVidS3) ? null : xmlUserGetOk.profileVidS3;
        dbUser.profileGifS3 = CUtil.isEmptyString(xmlUserGetOk.profileGifS3) ? null : xmlUserGetOk.profileGifS3;
        dbUser.introText = CUtil.isEmptyString(xmlUserGetOk.introText) ? null : xmlUserGetOk.introText;
        dbUser.cleanRate = xmlUserGetOk.cleanRate;
        dbUser.numLikes = xmlUserGetOk.numLikes;

        // Only the signed-in user's profile carries settings, so other users' replies never touch
        // the settings row.
        if (isMe) {
            dbSetting.allowSearch = xmlUserGetOk.allowSearch;
            dbSetting.allowNotifs = xmlUserGetOk.allowNotifs;
            dbSetting.notifAnswer = xmlUserGetOk.notifAnswer;
            dbSetting.notifLike = xmlUserGetOk.notifLike;
            dbSetting.notifMatchReq = xmlUserGetOk.notifMatchReq;
            dbSetting.notifMatch = xmlUserGetOk.notifMatch;
            dbSetting.notifChat = xmlUserGetOk.notifChat;
            dbSetting.notifPromotion = xmlUserGetOk.notifPromotion;
            dbSetting.notifNewUser = xmlUserGetOk.notifNewUser;
            dbSetting.notifFeaturedUser = xmlUserGetOk.notifFeaturedUser;
            dbSetting.notifProfilePic = xmlUserGetOk.notifProfilePic;
            dbSetting.allowMale = xmlUserGetOk.allowMale;
            dbSetting.allowFemale = xmlUserGetOk.allowFemale;
            dbSetting.sortKind = xmlUserGetOk.sortKind;
            dbSetting.theNewUsersOnly = xmlUserGetOk.newUsersOnly;
            dbSetting.unrevealedUsersOnly = xmlUserGetOk.unrevealedUsersOnly;
            dbSetting.displayInKm = xmlUserGetOk.displayInKm;
            dbSetting.gifAnimation = xmlUserGetOk.gifAnimation;
            dbSetting.clearToOthers = xmlUserGetOk.clearToOthers;
            dbSetting.hideFromFbFriends = xmlUserGetOk.hideFromFbFriends;
            dbSetting.distanceMax = xmlUserGetOk.distanceMax;
            dbSetting.ageMin = xmlUserGetOk.ageMin;
            dbSetting.ageMax = xmlUserGetOk.ageMax;
            dbUser.faceDetected = xmlUserGetOk.faceDetected;
            dbUser.isSafe = xmlUserGetOk.isSafe;
            // A missing expiry is stored as null, which makes needToPurchase return true.
            dbSetting.proExpTime = (xmlUserGetOk.proExpTime != null) ? CUtil.getTimestampFromXmlDateTime(xmlUserGetOk.proExpTime) : null;
            dbSetting.promotionAllowMale = xmlUserGetOk.promotionAllowMale;
            dbSetting.promotionAllowFemale = xmlUserGetOk.promotionAllowFemale;
            dbSetting.promotionNewUsersOnly = xmlUserGetOk.promotionNewUsersOnly;
            dbSetting.promotionDistanceMax = xmlUserGetOk.promotionDistanceMax;
            dbSetting.promotionAgeMin = xmlUserGetOk.promotionAgeMin;
            dbSetting.promotionAgeMax = xmlUserGetOk.promotionAgeMax;
            dbSetting.promotionMessage = xmlUserGetOk.promotionMessage;
            // Settings are saved only in this branch, before the user row below is saved.
            dbSetting.save();
        }

        dbUser.save();
        
        syncWithUser(dbUser);

        return dbUser;
    }
    
    /**
     * Stores each user from a search reply with the same rules as saveUserGetOk, but never touches
     * settings, and it additionally records distanceFromMe. The saved rows are returned in reply
     * order; a null list gives an empty list. Each user is synced into the related tables as soon
     * as it is saved.
     */
    public List<DbUser> saveUserSearchOk(XmlUserSearchOk xmlUserSearchOk)
    {
        Assert.assertNotNull(xmlUserSearchOk);

        List<DbUser> dbUsers = new ArrayList<DbUser>();
        
        if (xmlUserSearchOk.users != null) {
            for (XmlUser xmlUser : xmlUserSearchOk.users) {
                Double quizModTime = CUtil.getTimestampFromXmlDateTime(xmlUser.quizModTime);

                DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", xmlUser.userId).executeSingle();
                if (dbUser == null) {
                    dbUser = new DbUser();
                    dbUser.userId = xmlUser.userId;
                } else {
                    // As in saveUserGetOk, a changed quiz time marks this user's quizzes for a
                    // later fetch.
                    if (!dbUser.quizModTime.equals(quizModTime)) {
                        dbUser.needToGetQuizs = true;
                    }
                }
                dbUser.forceUpate = false;
                dbUser.localModTime = CUtil.getTimestampFromDate(new Date());

                dbUser.userModTime = CUtil.getTimestampFromXmlDateTime(xmlUser.userModTime);
                dbUser.quizModTime = quizModTime;

                dbUser.blocked = false;

                dbUser.verified = xmlUser.verified;
                dbUser.revealed = xmlUser.revealed;
                dbUser.needToAnswer = xmlUser.needToAnswer;
                dbUser.isOnline = xmlUser.isOnline;
                dbUser.isNew = xmlUser.isNew;
                dbUser.featured = xmlUser.featured;
                dbUser.firstName = xmlUser.firstName;
                dbUser.lastName = xmlUser.lastName;
                dbUser.birthYear = xmlUser.birthYear;
                dbUser.gender = xmlUser.gender;
                dbUser.languages = xmlUser.languages;
                dbUser.keywords = xmlUser.keywords;
                dbUser.langCode = xmlUser.langCode;
                dbUser.matchReqStatus = xmlUser.matchReqStatus;
                // Distance is filled only from search results; the profile reply in saveUserGetOk
                // does not set it.
                dbUser.distanceFromMe = xmlUser.distanceFromMe;
                dbUser.locLat = xmlUser.locLat;
                dbUser.locLong = xmlUser.locLong;
                dbUser.countryCode = xmlUser.countryCode;
                dbUser.cityName = xmlUser.cityName;
                dbUser.subCityName = xmlUser.subCityName;
                dbUser.profileColor = CUtil.isEmptyString(xmlUser.profileColor) ? null : xmlUser.profileColor;
                dbUser.profilePicS3 = CUtil.isEmptyString(xmlUser.profilePicS3) ? null : xmlUser.profilePicS3;
                dbUser.profileVidS3 = CUtil.isEmptyString(xmlUser.profileVidS3) ? null : xmlUser.profileVidS3;
                dbUser.profileGifS3 = CUtil.isEmptyString(xmlUser.profileGifS3) ? null : xmlUser.profileGifS3;
                dbUser.introText = CUtil.isEmptyString(xmlUser.introText) ? null : xmlUser.introText;
                dbUser.cleanRate = xmlUser.cleanRate;
                dbUser.numLikes = xmlUser.numLikes;
                dbUser.save();

                // Synced per user, so the request, match, promotion and quiz-answer copies are
                // updated before the next user in the list is handled.
                syncWithUser(dbUser);
                
                dbUsers.add(dbUser);
            }
        }

        return dbUsers;
    }
    
    /**
     * Stores a quiz the signed-in user has just created, or updates it if a row with that id
     * exists, and returns it. The host is set to the own id only for a new row. The reply's quiz
     * time is then written to the own user row and the brief, so the next saveUserGetOk sees equal
     * times and does not set needToGetQuizs for one's own change.
     */
    public DbQuiz saveQuizNewOk(XmlQuizNewOk xmlQuizNewOk)
    {
        Assert.assertNotNull(xmlQuizNewOk);
        
        DbQuiz dbQuiz = new Select().from(DbQuiz.class).where("quizId = ?", xmlQuizNewOk.quizId).executeSingle();
        if (dbQuiz == null) {
            dbQuiz = new DbQuiz();
            
            dbQuiz.quizId = xmlQuizNewOk.quizId;
            dbQuiz.hostUserId = CClient.getInstance().getMyUserId();
        }

        // The server's index is stored in the field named idx.
        dbQuiz.idx = xmlQuizNewOk.index;
        dbQuiz.body = xmlQuizNewOk.body;
        dbQuiz.correctAnswer = xmlQuizNewOk.correctAnswer;
        dbQuiz.refQuizId = xmlQuizNewOk.refQuizId;
        
        dbQuiz.save();
        
        Double quizModTime = CUtil.getTimestampFromXmlDateTime(xmlQuizNewOk.quizModTime);
        
        DbUser dbUser = getMe();
        if (dbUser != null) {
            dbUser.quizModTime = quizModTime;
            dbUser.save();
        }

        DbBrief dbBrief = getBrief();
        if (dbBrief != null) {
            dbBrief.quizModTime = quizModTime;
            dbBrief.save();
        }
        
        return dbQuiz;
    }
    
    /**
     * Deletes the quiz by id, which does nothing if it is not stored, then stamps the reply's quiz
     * time on the own user row and the brief, just as saveQuizNewOk does.
     */
    public void saveQuizDelOk(XmlQuizDelOk xmlQuizDelOk)
    {
        Assert.assertNotNull(xmlQuizDelOk);
        
        Double quizModTime = CUtil.getTimestampFromXmlDateTime(xmlQuizDelOk.quizModTime);

        new Delete().from(DbQuiz.class).where("quizId = ?", xmlQuizDelOk.quizId).execute();

        DbUser dbUser = getMe();
        if (dbUser != null) {
            dbUser.quizModTime = quizModTime;
            dbUser.save();
        }

        DbBrief dbBrief = getBrief();
        if (dbBrief != null) {
            dbBrief.quizModTime = quizModTime;
            dbBrief.save();
        }
    }
    
    /**
     * Applies a reorder reply: only idx changes, and quiz ids that are not stored locally are
     * skipped. The quiz time is then updated on the own user row and the brief so they match the
     * server.
     */
    public void saveQuizMoveOk(XmlQuizMoveOk xmlQuizMoveOk)
    {
        Assert.assertNotNull(xmlQuizMoveOk);
        
        Double quizModTime = CUtil.getTimestampFromXmlDateTime(xmlQuizMoveOk.quizModTime);
        
        if (xmlQuizMoveOk.quizs != null) {
            for (XmlQuizMoveQuiz xmlQuiz : xmlQuizMoveOk.quizs) {
                DbQuiz dbQuiz = new Select().from(DbQuiz.class).where("quizId = ?", xmlQuiz.quizId).executeSingle();
                if (dbQuiz != null) {
                    dbQuiz.idx = xmlQuiz.newIndex;
                    dbQuiz.save();
                }
            }
        }

        DbUser dbUser = getMe();
        if (dbUser != null) {
            dbUser.quizModTime = quizModTime;
            dbUser.save();
        }

        DbBrief dbBrief = getBrief();
        if (dbBrief != null) {
            dbBrief.quizModTime = quizModTime;
            dbBrief.save();
        }
    }
    
    /**
     * Makes one host's stored quizzes equal to the server list: each listed quiz is upserted, then
     * that host's rows whose ids are not listed are deleted. Example: stored 4, 5, 6 and a reply
     * of 5 and 6 builds "hostUserId = ? AND NOT (quizId IN (5, 6))", which deletes 4. A null or
     * empty list leaves just "hostUserId = ?", which removes all of that host's quizzes. The host
     * row's needToGetQuizs is then cleared.
     */
    public List<DbQuiz> saveQuizGetOk(Context context, XmlQuizGetOk xmlQuizGetOk) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(xmlQuizGetOk);
        
        List<DbQuiz> dbQuizs = new ArrayList<DbQuiz>();
        
        List<Long> quizIds = new ArrayList<Long>();
        
        Double quizModTime = CUtil.getTimestampFromXmlDateTime(xmlQuizGetOk.quizModTime);
        
        if (xmlQuizGetOk.quizs != null) {
            for (XmlQuiz xmlQuiz : xmlQuizGetOk.quizs) {
                DbQuiz dbQuiz = new Select().from(DbQuiz.class).where("quizId = ?", xmlQuiz.quizId).executeSingle();
                if (dbQuiz == null) {
                    dbQuiz = new DbQuiz();

                    dbQuiz.quizId = xmlQuiz.quizId;
                }
                
                // The host is set on every listed quiz, existing ones included, so a quiz returned
                // for this host is stored under it.
                dbQuiz.hostUserId = xmlQuizGetOk.hostUserId;
                dbQuiz.idx = xmlQuiz.index;
                dbQuiz.body = xmlQuiz.body;
                dbQuiz.correctAnswer = xmlQuiz.correctAnswer;
                dbQuiz.refQuizId = xmlQuiz.refQuizId;
                
                dbQuiz.save();
                dbQuizs.add(dbQuiz);
                
                quizIds.add(xmlQuiz.quizId);
            }
        }
        
        // delete this host's quizzes that are no longer in the server list
        String where = "hostUserId = ?";

        // The ids are Longs turned into digits with String.valueOf and placed inline in the SQL,
        // while the host id stays a bound parameter.
        if (quizIds.size() > 0) {
            where += " AND NOT (quizId IN (";

            for (int i = 0; i < quizIds.size(); i++) {
                if (i == 0) {
                    where += String.valueOf(quizIds.get(i));
                } else {
                    where += ", " + String.valueOf(quizIds.get(i));
                }
            }

            where += "))";
        }

        new Delete().from(DbQuiz.class).where(where, xmlQuizGetOk.hostUserId).execute();

        // Clearing the flag here ends the refetch that saveUserGetOk or saveUserSearchOk requested
        // when they saw a changed quiz time.
        DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", xmlQuizGetOk.hostUserId).executeSingle();
        if (dbUser != null) {
            dbUser.needToGetQuizs = false;
            dbUser.quizModTime = quizModTime;
            dbUser.save();
        }
        
        Long myUserId = CClient.getInstance().getMyUserId();
        
        // Long.equals compares values, so this holds when the host is the signed-in user; only
        // then does the brief's quiz time follow.
        if (myUserId != null && xmlQuizGetOk.hostUserId.equals(myUserId)) {
            DbBrief dbBrief = getBrief();
            if (dbBrief != null) {
                dbBrief.quizModTime = quizModTime;
                dbBrief.save();
            }
        }
        
        return dbQuizs;
    }
    
    /**
     * Inserts a new answer row for every entry without looking for an existing one, so handling
     * the same reply twice stores each answer twice. Each answer is then synced outward so the
     * user, request, match and promotion copies show the same person. A null list returns an empty
     * list.
     */
    public List<DbQuizAnswer> saveQuizAnswerOk(XmlQuizAnswerOk xmlQuizAnswerOk)
    {
        Assert.assertNotNull(xmlQuizAnswerOk);

        List<DbQuizAnswer> dbQuizAnswers = new ArrayList<DbQuizAnswer>();
        
        if (xmlQuizAnswerOk.answers != null) {
            for (XmlQuizAnswerOkAnswer xmlAnswer : xmlQuizAnswerOk.answers) {
                DbQuizAnswer dbQuizAnswer = new DbQuizAnswer();

                dbQuizAnswer.quizId = xmlQuizAnswerOk.quizId;
                dbQuizAnswer.userId = xmlAnswer.userId;
                dbQuizAnswer.blocked = xmlAnswer.blocked;
                dbQuizAnswer.isOnline = xmlAnswer.isOnline;
                dbQuizAnswer.isNew = xmlAnswer.isNew;
                dbQuizAnswer.featured = xmlAnswer.featured;
                dbQuizAnswer.firstName = xmlAnswer.firstName;
                dbQuizAnswer.lastName = xmlAnswer.lastName;
                dbQuizAnswer.profileColor = xmlAnswer.profileColor;
                dbQuizAnswer.profilePicS3 = xmlAnswer.profilePicS3;
                dbQuizAnswer.profileVidS3 = xmlAnswer.profileVidS3;
                dbQuizAnswer.profileGifS3 = xmlAnswer.profileGifS3;
                dbQuizAnswer.introText = xmlAnswer.introText;
                dbQuizAnswer.answer = xmlAnswer.answer;
                dbQuizAnswer.creationTime = CUtil.getTimestampFromXmlDateTime(xmlAnswer.creationTime);

                dbQuizAnswer.save();
                
                // Carries the answer's blocked flag and profile onto the answering user's row and
                // their other rows, unless the answer belongs to the signed-in user.
                syncWithdbQuizAnswer(dbQuizAnswer);
                
                dbQuizAnswers.add(dbQuizAnswer);
            }
        }

        return dbQuizAnswers;
    }
    
    /**
     * Updates only matchReqStatus on the host user's row; no request row is created here. The
     * passed row is reused only when its userId equals the reply's hostUserId; otherwise the user
     * is looked up, and a miss changes nothing.
     */
    public void saveMatchReqNewOk(XmlMatchReqNewOk xmlMatchReqNewOk, DbUser dbUser)
    {
        Assert.assertNotNull(xmlMatchReqNewOk);

        if (dbUser == null || !dbUser.userId.equals(xmlMatchReqNewOk.hostUserId)) {
            dbUser = new Select().from(DbUser.class).where("userId = ?", xmlMatchReqNewOk.hostUserId).executeSingle();
        }
        if (dbUser != null) {
            dbUser.matchReqStatus = xmlMatchReqNewOk.status;
            dbUser.save();
        }
    }
    
    /**
     * The passed request is used only when its id matches the reply; otherwise it is looked up,
     * and a miss returns. Status and highlight change only when present in the reply, and the row
     * is saved either way.
     */
    public void saveMatchReqSetOk(XmlMatchReqSetOk xmlMatchReqSetOk, DbMatchReq dbMatchReq)
    {
        Assert.assertNotNull(xmlMatchReqSetOk);
        
        if (dbMatchReq == null || !dbMatchReq.matchReqId.equals(xmlMatchReqSetOk.matchReqId)) {
            dbMatchReq = new Select().from(DbMatchReq.class).where("matchReqId = ?", xmlMatchReqSetOk.matchReqId).executeSingle();
            if (dbMatchReq == null) {
                return;
            }
        }
        
        if (xmlMatchReqSetOk.status != null) {
            dbMatchReq.status = xmlMatchReqSetOk.status;
        }
        if (xmlMatchReqSetOk.highlight != null) {
            dbMatchReq.highlight = xmlMatchReqSetOk.highlight;
        }
        
        dbMatchReq.save();
    }
    
    /**
     * Upserts each listed request and returns them in reply order. The two Boolean flags are
     * three-way: null leaves the stored flag as it is, and true or false sets it, so one screen
     * can claim or release rows without touching the other screen's claim.
     * deleteUnreferencedMatchReqs later removes rows that neither screen holds.
     */
    public List<DbMatchReq> saveMatchReqGetOk(XmlMatchReqGetOk xmlMatchReqGetOk, Boolean referencedByReqsFrag, Boolean referencedByProfileActivity)
    {
        Assert.assertNotNull(xmlMatchReqGetOk);

        List<DbMatchReq> dbMatchReqs = new ArrayList<DbMatchReq>();
        
        if (xmlMatchReqGetOk.matchReqs != null) {
            for (XmlMatchReq xmlMatchReq : xmlMatchReqGetOk.matchReqs) {
                DbMatchReq dbMatchReq = new Select().from(DbMatchReq.class).where("matchReqId = ?", xmlMatchReq.matchReqId).executeSingle();
                if (dbMatchReq == null) {
                    dbMatchReq = new DbMatchReq();

                    dbMatchReq.matchReqId = xmlMatchReq.matchReqId;
                }
                
                if (referencedByReqsFrag != null) {
                    dbMatchReq.referencedByReqsFrag = referencedByReqsFrag;
                }
                if (referencedByProfileActivity != null) {
                    dbMatchReq.referencedByProfileActivity = referencedByProfileActivity;
                }
                
                // Every profile field is overwritten from the reply, with empty strings stored as
                // null, before the sync below copies them outward.
                dbMatchReq.creationTime = CUtil.getTimestampFromXmlDateTime(xmlMatchReq.creationTime);
                dbMatchReq.status = xmlMatchReq.status;
                dbMatchReq.highlight = xmlMatchReq.highlight;
                dbMatchReq.userId = xmlMatchReq.userId;
                dbMatchReq.isOnline = xmlMatchReq.isOnline;
                dbMatchReq.isNew = xmlMatchReq.isNew;
                dbMatchReq.featured = xmlMatchReq.featured;
                dbMatchReq.firstName = xmlMatchReq.firstName;
                dbMatchReq.lastName = xmlMatchReq.lastName;
                dbMatchReq.birthYear = xmlMatchReq.birthYear;
                dbMatchReq.gender = xmlMatchReq.gender;
                dbMatchReq.locLat = xmlMatchReq.locLat;
                dbMatchReq.locLong = xmlMatchReq.locLong;
                dbMatchReq.profileColor = CUtil.isEmptyString(xmlMatchReq.profileColor) ? null : xmlMatchReq.profileColor;
                dbMatchReq.profilePicS3 = CUtil.isEmptyString(xmlMatchReq.profilePicS3) ? null : xmlMatchReq.profilePicS3;
                dbMatchReq.profileVidS3 = CUtil.isEmptyString(xmlMatchReq.profileVidS3) ? null : xmlMatchReq.profileVidS3;
                dbMatchReq.profileGifS3 = CUtil.isEmptyString(xmlMatchReq.profileGifS3) ? null : xmlMatchReq.profileGifS3;
                dbMatchReq.introText = CUtil.isEmptyString(xmlMatchReq.introText) ? null : xmlMatchReq.introText;
                dbMatchReq.cleanRate = xmlMatchReq.cleanRate;
                dbMatchReq.numLikes = xmlMatchReq.numLikes;
                dbMatchReq.correctRate = xmlMatchReq.correctRate;
                dbMatchReq.msg = CUtil.isEmptyString(xmlMatchReq.msg) ? null : xmlMatchReq.msg;
                
                dbMatchReq.save();
                
                // Pushes this request's profile copy onto the sender's user, quiz-answer, match
                // and promotion rows.
                syncWithMatchReq(dbMatchReq);
                
                dbMatchReqs.add(dbMatchReq);
            }
        }

        return dbMatchReqs;
    }
    
    /**
     * Replaces the stored answers for one request. All rows with that matchReqId are deleted
     * first, so repeated calls do not pile up duplicates, and a null list simply clears them. The
     * saved rows are returned in reply order; the context argument is only checked for null.
     */
    public List<DbMatchReqAnswer> saveMatchReqAnswerOk(Context context, XmlMatchReqAnswerOk xmlMatchReqAnswerOk)
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(xmlMatchReqAnswerOk);
        
        List<DbMatchReqAnswer> dbMatchReqAnswers = new ArrayList<DbMatchReqAnswer>();
        
        new Delete().from(DbMatchReqAnswer.class).where("matchReqId = ?", xmlMatchReqAnswerOk.matchReqId).execute();

        if (xmlMatchReqAnswerOk.answers != null) {
            for (XmlMatchReqAnswer xmlAnswer : xmlMatchReqAnswerOk.answers) {
                DbMatchReqAnswer dbMatchReqAnswer = new DbMatchReqAnswer();

                dbMatchReqAnswer.matchReqId = xmlMatchReqAnswerOk.matchReqId;
                dbMatchReqAnswer.quizId = xmlAnswer.quizId;
                dbMatchReqAnswer.idx = xmlAnswer.index;
                dbMatchReqAnswer.body = xmlAnswer.body;
                dbMatchReqAnswer.correctAnswer = xmlAnswer.correctAnswer;
                dbMatchReqAnswer.answer = xmlAnswer.answer;

                dbMatchReqAnswer.save();
                dbMatchReqAnswers.add(dbMatchReqAnswer);
            }
        }

        return dbMatchReqAnswers;
    }
    
    /**
     * Does not delete the match row itself; it only resets the matched user's matchReqStatus to
     * null. The passed match is used when its id matches the reply, otherwise it is looked up by
     * matchId, and a miss returns without changing anything.
     */
    public void saveMatchDelOk(XmlMatchDelOk xmlMatchDelOk, DbMatch dbMatch)
    {
        Assert.assertNotNull(xmlMatchDelOk);
        
        if (dbMatch == null || !dbMatch.matchId.equals(xmlMatchDelOk.matchId)) {
            dbMatch = new Select().from(DbMatch.class).where("matchId = ?", xmlMatchDelOk.matchId).executeSingle();
            if (dbMatch == null) {
                return;
            }
        }
        
        DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbMatch.userId).executeSingle();
        if (dbUser != null) {
            dbUser.matchReqStatus = null;
            dbUser.save();
        }
    }
    
    /**
     * Only highlight can change, and the row is saved only when the reply carries one. The row is
     * found the same way as in saveMatchDelOk.
     */
    public void saveMatchSetOk(XmlMatchSetOk xmlMatchSetOk, DbMatch dbMatch)
    {
        Assert.assertNotNull(xmlMatchSetOk);
        
        if (dbMatch == null || !dbMatch.matchId.equals(xmlMatchSetOk.matchId)) {
            dbMatch = new Select().from(DbMatch.class).where("matchId = ?", xmlMatchSetOk.matchId).executeSingle();
            if (dbMatch == null) {
                return;
            }
        }
        
        if (xmlMatchSetOk.highlight != null) {
            dbMatch.highlight = xmlMatchSetOk.highlight;
            dbMatch.save();
        }
    }
    
    /**
     * Upserts each listed match and returns them in reply order; the two flags work like those in
     * saveMatchReqGetOk. sortTime is the last chat time if there is one, else the creation time: a
     * match created at 100 whose last chat was at 250 sorts by 250, and one with no chat sorts by
     * 100. Each matched user's status becomes "Accepted", and the profile is synced outward.
     */
    public List<DbMatch> saveMatchGetOk(XmlMatchGetOk xmlMatchGetOk, Boolean referencedByMatchsFrag, Boolean referencedByChatActivity)
    {
        Assert.assertNotNull(xmlMatchGetOk);

        List<DbMatch> dbMatchs = new ArrayList<DbMatch>();
        
        if (xmlMatchGetOk.matchs != null) {
            for (XmlMatch xmlMatch : xmlMatchGetOk.matchs) {
                DbMatch dbMatch = new Select().from(DbMatch.class).where("matchId = ?", xmlMatch.matchId).executeSingle();
                if (dbMatch == null) {
                    dbMatch = new DbMatch();

                    dbMatch.matchId = xmlMatch.matchId;
                }
                
                if (referencedByMatchsFrag != null) {
                    dbMatch.referencedByMatchsFrag = referencedByMatchsFrag;
                }
                if (referencedByChatActivity != null) {
                    dbMatch.referencedByChatActivity = referencedByChatActivity;
                }

                dbMatch.matchReqId = xmlMatch.matchReqId;
                dbMatch.creationTime = CUtil.getTimestampFromXmlDateTime(xmlMatch.creationTime);
                dbMatch.highlight = xmlMatch.highlight;
                dbMatch.isOnline = xmlMatch.isOnline;
                dbMatch.isNew = xmlMatch.isNew;
                dbMatch.featured = xmlMatch.featured;
                dbMatch.userId = xmlMatch.userId;
                dbMatch.firstName = xmlMatch.firstName;
                dbMatch.lastName = xmlMatch.lastName;
                dbMatch.profileColor = CUtil.isEmptyString(xmlMatch.profileColor) ? null : xmlMatch.profileColor;
                dbMatch.profilePicS3 = CUtil.isEmptyString(xmlMatch.profilePicS3) ? null : xmlMatch.profilePicS3;
                dbMatch.profileVidS3 = CUtil.isEmptyString(xmlMatch.profileVidS3) ? null : xmlMatch.profileVidS3;
                dbMatch.profileGifS3 = CUtil.isEmptyString(xmlMatch.profileGifS3) ? null : xmlMatch.profileGifS3;
                dbMatch.introText = CUtil.isEmptyString(xmlMatch.introText) ? null : xmlMatch.introText;
                dbMatch.chatId = xmlMatch.chatId;
                dbMatch.chatTime = (xmlMatch.chatTime == null) ? null : CUtil.getTimestampFromXmlDateTime(xmlMatch.chatTime);
                dbMatch.chatMsg = xmlMatch.chatMsg;
                dbMatch.chatPicColor = CUtil.isEmptyString(xmlMatch.chatPicColor) ? null : xmlMatch.chatPicColor;
                dbMatch.chatPicS3 = CUtil.isEmptyString(xmlMatch.chatPicS3) ? null : xmlMatch.chatPicS3;
                dbMatch.sortTime = (dbMatch.chatTime != null) ? dbMatch.chatTime : dbMatch.creationTime;
                
                // If the chat with that id is already stored locally, the highlight from the reply
                // is turned off.
                if (dbMatch.chatId != null) {
                    DbChat dbChat = new Select().from(DbChat.class).where("chatId = ?", dbMatch.chatId).executeSingle();
                    if (dbChat != null) {
                        dbMatch.highlight = false;
                    }
                } else {
                    // With no chat id, the preview fields are cleared so no earlier chat text or
                    // picture remains on the row.
                    dbMatch.chatTime = null;
                    dbMatch.chatMsg = null;
                    dbMatch.chatPicColor = null;
                    dbMatch.chatPicS3 = null;
                }
                
                dbMatch.save();
                
                DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbMatch.userId).executeSingle();
                if (dbUser != null) {
                    // A listed match implies its request was accepted, so the stored user's status
                    // is set to that literal, which other code may compare against.
                    dbUser.matchReqStatus = "Accepted";
                    dbUser.save();
                }
                
                syncWithMatch(dbMatch);
                
                dbMatchs.add(dbMatch);
            }
        }

        return dbMatchs;
    }
    
    /**
     * Stores a message the signed-in user has just sent and returns it. The sender name and
     * pictures come from the own user row, not from the reply. If getMe finds no row, nothing is
     * saved and null is returned. The match named in the reply is then pointed at this chat id.
     */
    public DbChat saveChatNewOk(XmlChatNewOk xmlChatNewOk)
    {
        Assert.assertNotNull(xmlChatNewOk);

        DbChat dbChat = null;
        
        DbUser dbUser = getMe();
        if (dbUser != null) {
            dbChat = new Select()
                    .from(DbChat.class)
                    .where("chatId = ?", xmlChatNewOk.chatId)
                    .executeSingle();
            if (dbChat == null) {
                dbChat = new DbChat();
                
                dbChat.chatId = xmlChatNewOk.chatId;
            }

            dbChat.creationTime = CUtil.getTimestampFromXmlDateTime(xmlChatNewOk.creationTime);

            dbChat.matchId = xmlChatNewOk.matchId;

            dbChat.userId = dbUser.userId;

            dbChat.firstName = dbUser.firstName;
            dbChat.lastName = dbUser.lastName;
            dbChat.profileColor = dbUser.profileColor;
            dbChat.profilePicS3 = dbUser.profilePicS3;
            dbChat.profileVidS3 = dbUser.profileVidS3;
            dbChat.profileGifS3 = dbUser.profileGifS3;
            dbChat.introText = dbUser.introText;

            dbChat.msg = xmlChatNewOk.msg;
            // Empty picture values are stored as null, the same rule used for chats read from the
            // server.
            dbChat.picColor = CUtil.isEmptyString(xmlChatNewOk.picColor) ? null : xmlChatNewOk.picColor;
            dbChat.picS3 = CUtil.isEmptyString(xmlChatNewOk.picS3) ? null : xmlChatNewOk.picS3;
            dbChat.tag = xmlChatNewOk.tag;
            
            dbChat.save();
            
            DbMatch dbMatch = new Select().from(DbMatch.class).where("matchId = ?", dbChat.matchId).executeSingle();
            if (dbMatch != null) {
                dbMatch.chatId = xmlChatNewOk.chatId;
                dbMatch.save();
            }
        }
        
        return dbChat;
    }

    /**
     * Upserts every message of one match and returns them in reply order. The match's chatId is
     * then set to the id of the first message in the list, because lastChatId is assigned only
     * while it is still null. A null or empty list leaves it null, which clears the match's
     * chatId.
     */
    public List<DbChat> saveChatGetOk(XmlChatGetOk xmlChatGetOk)
    {
        Assert.assertNotNull(xmlChatGetOk);

        List<DbChat> dbChats = new ArrayList<DbChat>();
 
        Long lastChatId = null;
        
        if (xmlChatGetOk.chats != null) {
            for (XmlChat xmlChat : xmlChatGetOk.chats) {
                if (lastChatId == null) {
                    lastChatId = xmlChat.chatId;
                }
                
                DbChat dbChat = new Select()
                        .from(DbChat.class)
                        .where("chatId = ?", xmlChat.chatId)
                        .executeSingle();
                if (dbChat == null) {
                    dbChat = new DbChat();
                    
                    dbChat.chatId = xmlChat.chatId;
                }

                // The match id comes from the reply as a whole, since the messages themselves do
                // not carry one.
                dbChat.matchId = xmlChatGetOk.matchId;
                dbChat.creationTime = CUtil.getTimestampFromXmlDateTime(xmlChat.creationTime);
                dbChat.hasRead = xmlChat.hasRead;
                dbChat.userId = xmlChat.userId;
                dbChat.firstName = xmlChat.firstName;
                dbChat.lastName = xmlChat.lastName;
                dbChat.profileColor = CUtil.isEmptyString(xmlChat.profileColor) ? null : xmlChat.profileColor;
                dbChat.profilePicS3 = CUtil.isEmptyString(xmlChat.profilePicS3) ? null : xmlChat.profilePicS3;
                dbChat.profileVidS3 = CUtil.isEmptyString(xmlChat.profileVidS3) ? null : xmlChat.profileVidS3;
                dbChat.profileGifS3 = CUtil.isEmptyString(xmlChat.profileGifS3) ? null : xmlChat.profileGifS3;
                dbChat.introText = CUtil.isEmptyString(xmlChat.introText) ? null : xmlChat.introText;
                dbChat.msg = xmlChat.msg;
                dbChat.profileGifS3 = CUtil.isEmptyString(xmlChat.profileGifS3) ? null : xmlChat.profileGifS3;
                dbChat.picColor = CUtil.isEmptyString(xmlChat.picColor) ? null : xmlChat.picColor;
                dbChat.picS3 = CUtil.isEmptyString(xmlChat.picS3) ? null : xmlChat.picS3;
                dbChat.tag = xmlChat.tag;
                
                dbChat.save();
                dbChats.add(dbChat);
            }
        }
        
        DbMatch dbMatch = new Select().from(DbMatch.class).where("matchId = ?", xmlChatGetOk.matchId).executeSingle();
        if (dbMatch != null) {
            dbMatch.chatId = lastChatId;
            dbMatch.save();
        }
        
        return dbChats;
    }
    
    /**
     * Records the pro expiry returned after a purchase, or null when the reply has none, which
     * needToPurchase then reads as "purchase needed".
     */
    public void savePurchaseNewOk(XmlPurchaseNewOk xmlPurchaseNewOk)
    {
        Assert.assertNotNull(xmlPurchaseNewOk);

        DbSetting dbSetting = getSetting();
        dbSetting.proExpTime = (xmlPurchaseNewOk.proExpTime != null) ? CUtil.getTimestampFromXmlDateTime(xmlPurchaseNewOk.proExpTime) : null;
        dbSetting.save();
    }
    
    /**
     * Same as savePurchaseNewOk, for a restore reply.
     */
    public void savePurchaseRestoreOk(XmlPurchaseRestoreOk xmlPurchaseRestoreOk)
    {
        Assert.assertNotNull(xmlPurchaseRestoreOk);

        DbSetting dbSetting = getSetting();
        dbSetting.proExpTime = (xmlPurchaseRestoreOk.proExpTime != null) ? CUtil.getTimestampFromXmlDateTime(xmlPurchaseRestoreOk.proExpTime) : null;
        dbSetting.save();
    }
    
    /**
     * The passed promotion is used when its promotionRxId matches the reply, otherwise it is
     * looked up, and a miss returns. Only highlight changes, and the row is saved only when the
     * reply carries one.
     */
    public void savePromotionSetOk(XmlPromotionSetOk xmlPromotionSetOk, DbPromotion dbPromotion)
    {
        Assert.assertNotNull(xmlPromotionSetOk);
        
        Long promotionRxId = xmlPromotionSetOk.promotionRxId;
        
        if (dbPromotion == null || !dbPromotion.promotionRxId.equals(promotionRxId)) {
            dbPromotion = new Select().from(DbPromotion.class).where("promotionRxId = ?", promotionRxId).executeSingle();
            if (dbPromotion == null) {
                return;
            }
        }
        
        if (xmlPromotionSetOk.highlight != null) {
            dbPromotion.highlight = xmlPromotionSetOk.highlight;
            dbPromotion.save();
        }
    }

    /**
     * Upserts promotions keyed by promotionRxId and returns them in reply order. For each entry,
     * the sender's stored user row, if any, is unblocked first. The promotion is then saved and
     * synced, which copies its revealed flag, location, rate and like count onto that user row.
     * The context argument is only checked for null.
     */
    public List<DbPromotion> savePromotionGetOk(Context context, XmlPromotionGetOk xmlPromotionGetOk)
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(xmlPromotionGetOk);

        List<DbPromotion> dbPromotions = new ArrayList<DbPromotion>();
        
        if (xmlPromotionGetOk.promotions != null) {
            for (XmlPromotion xmlPromotion : xmlPromotionGetOk.promotions) {
                // Unblocking here and saving right away means the later syncWithPromotion, which
                // does not touch blocked, leaves the user unblocked.
                DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", xmlPromotion.userId).executeSingle();
                if (dbUser != null) {
                    dbUser.blocked = false;
                    dbUser.save();
                }

                DbPromotion dbPromotion = new Select().from(DbPromotion.class).where("promotionRxId = ?", xmlPromotion.promotionRxId).executeSingle();
                if (dbPromotion == null) {
                    dbPromotion = new DbPromotion();
                    
                    dbPromotion.promotionRxId = xmlPromotion.promotionRxId;
                }

                dbPromotion.promotionTxId = xmlPromotion.promotionTxId;
                dbPromotion.creationTime = CUtil.getTimestampFromXmlDateTime(xmlPromotion.creationTime);
                dbPromotion.highlight = xmlPromotion.highlight;
                dbPromotion.userId = xmlPromotion.userId;
                dbPromotion.revealed = xmlPromotion.revealed;
                dbPromotion.isOnline = xmlPromotion.isOnline;
                dbPromotion.isNew = xmlPromotion.isNew;
                dbPromotion.featured = xmlPromotion.featured;
                dbPromotion.firstName = xmlPromotion.firstName;
                dbPromotion.lastName = xmlPromotion.lastName;
                dbPromotion.birthYear = xmlPromotion.birthYear;
                dbPromotion.gender = xmlPromotion.gender;
                dbPromotion.locLat = xmlPromotion.locLat;
                dbPromotion.locLong = xmlPromotion.locLong;
                dbPromotion.profileColor = CUtil.isEmptyString(xmlPromotion.profileColor) ? null : xmlPromotion.profileColor;
                dbPromotion.profilePicS3 = CUtil.isEmptyString(xmlPromotion.profilePicS3) ? null : xmlPromotion.profilePicS3;
                dbPromotion.profileVidS3 = CUtil.isEmptyString(xmlPromotion.profileVidS3) ? null : xmlPromotion.profileVidS3;
                dbPromotion.profileGifS3 = CUtil.isEmptyString(xmlPromotion.profileGifS3) ? null : xmlPromotion.profileGifS3;
                dbPromotion.introText = CUtil.isEmptyString(xmlPromotion.introText) ? null : xmlPromotion.introText;
                dbPromotion.cleanRate = xmlPromotion.cleanRate;
                dbPromotion.numLikes = xmlPromotion.numLikes;
                dbPromotion.promotionMessage = xmlPromotion.promotionMessage;
                
                dbPromotion.save();
                
                // Spreads the sender's profile from this promotion to the user, quiz-answer,
                // request and match rows.
                syncWithPromotion(dbPromotion);

                dbPromotions.add(dbPromotion);
            }
        }

        return dbPromotions;
    }
    
    /**
     * Copies another user's profile onto each quiz-answer, request, match and promotion row with
     * that userId; for the signed-in user it does nothing. Each table takes a different set of
     * fields: only quiz answers take blocked, only requests take location, requests and promotions
     * take cleanRate and numLikes, and only promotions take revealed. It calls no other sync, so
     * updates never loop.
     */
    public void syncWithUser(DbUser dbUser)
    {
        Assert.assertNotNull(dbUser);
        
        Long myUserId = CClient.getInstance().getMyUserId();
        // userId must be set, since longValue is called on it; the == then compares numeric values
        // after unboxing.
        boolean isMe = (myUserId != null && myUserId == dbUser.userId.longValue());
        
        if (!isMe) {
            List<DbQuizAnswer> dbQuizAnswers = new Select().from(DbQuizAnswer.class).where("userId = ?", dbUser.userId).execute();
            for (DbQuizAnswer dbQuizAnswer : dbQuizAnswers) {
                dbQuizAnswer.blocked = dbUser.blocked;
                dbQuizAnswer.isOnline = dbUser.isOnline;
                dbQuizAnswer.isNew = dbUser.isNew;
                dbQuizAnswer.featured = dbUser.featured;
                dbQuizAnswer.firstName = dbUser.firstName;
                dbQuizAnswer.lastName = dbUser.lastName;
                dbQuizAnswer.profileColor = dbUser.profileColor;
                dbQuizAnswer.profilePicS3 = dbUser.profilePicS3;
                dbQuizAnswer.profileVidS3 = dbUser.profileVidS3;
                dbQuizAnswer.profileGifS3 = dbUser.profileGifS3;
                dbQuizAnswer.introText = dbUser.introText;
                dbQuizAnswer.save();
            }
            
            List<DbMatchReq> dbMatchReqs = new Select().from(DbMatchReq.class).where("userId = ?", dbUser.userId).execute();
            for (DbMatchReq dbMatchReq : dbMatchReqs) {
                dbMatchReq.isOnline = dbUser.isOnline;
                dbMatchReq.isNew = dbUser.isNew;
                dbMatchReq.featured = dbUser.featured;
                dbMatchReq.firstName = dbUser.firstName;
                dbMatchReq.lastName = dbUser.lastName;
                dbMatchReq.profileColor = dbUser.profileColor;
                dbMatchReq.profilePicS3 = dbUser.profilePicS3;
                dbMatchReq.profileVidS3 = dbUser.profileVidS3;
                dbMatchReq.profileGifS3 = dbUser.profileGifS3;
                dbMatchReq.introText = dbUser.introText;
                dbMatchReq.locLat = dbUser.locLat;
                dbMatchReq.locLong = dbUser.locLong;
                dbMatchReq.cleanRate = dbUser.cleanRate;
                dbMatchReq.numLikes = dbUser.numLikes;
                dbMatchReq.save();
            }
            
            List<DbMatch> dbMatchs = new Select().from(DbMatch.class).where("userId = ?", dbUser.userId).execute();
            for (DbMatch dbMatch : dbMatchs) {
                dbMatch.isOnline = dbUser.isOnline;
                dbMatch.isNew = dbUser.isNew;
                dbMatch.featured = dbUser.featured;
                dbMatch.firstName = dbUser.firstName;
                dbMatch.lastName = dbUser.lastName;
                dbMatch.profileColor = dbUser.profileColor;
                dbMatch.profilePicS3 = dbUser.profilePicS3;
                dbMatch.profileVidS3 = dbUser.profileVidS3;
                dbMatch.profileGifS3 = dbUser.profileGifS3;
                dbMatch.introText = dbUser.introText;
                dbMatch.save();
            }
            
            List<DbPromotion> dbPromotions = new Select().from(DbPromotion.class).where("userId = ?", dbUser.userId).execute();
            for (DbPromotion dbPromotion : dbPromotions) {
                dbPromotion.revealed = dbUser.revealed;
                dbPromotion.isOnline = dbUser.isOnline;
                dbPromotion.isNew = dbUser.isNew;
                dbPromotion.featured = dbUser.featured;
                dbPromotion.firstName = dbUser.firstName;
                dbPromotion.lastName = dbUser.lastName;
                dbPromotion.profileColor = dbUser.profileColor;
                dbPromotion.profilePicS3 = dbUser.profilePicS3;
                dbPromotion.profileVidS3 = dbUser.profileVidS3;
                dbPromotion.profileGifS3 = dbUser.profileGifS3;
                dbPromotion.introText = dbUser.introText;
                dbPromotion.cleanRate = dbUser.cleanRate;
                dbPromotion.numLikes = dbUser.numLikes;
                dbPromotion.save();
            }
        }
    }
    
    /**
     * Reverse direction: copies the answer's profile onto the user row, including blocked, and
     * onto that user's requests, matches and promotions, which receive only the shared name,
     * status and picture fields. It is skipped for the signed-in user's own answers.
     */
    public void syncWithdbQuizAnswer(DbQuizAnswer dbQuizAnswer)
    {
        Assert.assertNotNull(dbQuizAnswer);
        
        Long myUserId = CClient.getInstance().getMyUserId();
        boolean isMe = (myUserId != null && myUserId == dbQuizAnswer.userId.longValue());
        
        if (!isMe) {
            DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbQuizAnswer.userId).executeSingle();
            if (dbUser != null) {
                dbUser.blocked = dbQuizAnswer.blocked;
                dbUser.isOnline = dbQuizAnswer.isOnline;
                dbUser.isNew = dbQuizAnswer.isNew;
                dbUser.featured = dbQuizAnswer.featured;
                dbUser.firstName = dbQuizAnswer.firstName;
                dbUser.lastName = dbQuizAnswer.lastName;
                dbUser.profileColor = dbQuizAnswer.profileColor;
                dbUser.profilePicS3 = dbQuizAnswer.profilePicS3;
                dbUser.profileVidS3 = dbQuizAnswer.profileVidS3;
                dbUser.profileGifS3 = dbQuizAnswer.profileGifS3;
                dbUser.introText = dbQuizAnswer.introText;
                dbUser.save();
            }
            
            List<DbMatchReq> dbMatchReqs = new Select().from(DbMatchReq.class).where("userId = ?", dbQuizAnswer.userId).execute();
            for (DbMatchReq dbMatchReq : dbMatchReqs) {
                dbMatchReq.isOnline = dbQuizAnswer.isOnline;
                dbMatchReq.isNew = dbQuizAnswer.isNew;
                dbMatchReq.featured = dbQuizAnswer.featured;
                dbMatchReq.firstName = dbQuizAnswer.firstName;
                dbMatchReq.lastName = dbQuizAnswer.lastName;
                dbMatchReq.profileColor = dbQuizAnswer.profileColor;
                dbMatchReq.profilePicS3 = dbQuizAnswer.profilePicS3;
                dbMatchReq.profileVidS3 = dbQuizAnswer.profileVidS3;
                dbMatchReq.profileGifS3 = dbQuizAnswer.profileGifS3;
                dbMatchReq.introText = dbQuizAnswer.introText;
                dbMatchReq.save();
            }
            
            List<DbMatch> dbMatchs = new Select().from(DbMatch.class).where("userId = ?", dbQuizAnswer.userId).execute();
            for (DbMatch dbMatch : dbMatchs) {
                dbMatch.isOnline = dbQuizAnswer.isOnline;
                dbMatch.isNew = dbQuizAnswer.isNew;
                dbMatch.featured = dbQuizAnswer.featured;
                dbMatch.firstName = dbQuizAnswer.firstName;
                dbMatch.lastName = dbQuizAnswer.lastName;
                dbMatch.profileColor = dbQuizAnswer.profileColor;
                dbMatch.profilePicS3 = dbQuizAnswer.profilePicS3;
                dbMatch.profileVidS3 = dbQuizAnswer.profileVidS3;
                dbMatch.profileGifS3 = dbQuizAnswer.profileGifS3;
                dbMatch.introText = dbQuizAnswer.introText;
                dbMatch.save();
            }
            
            List<DbPromotion> dbPromotions = new Select().from(DbPromotion.class).where("userId = ?", dbQuizAnswer.userId).execute();
            for (DbPromotion dbPromotion : dbPromotions) {
                dbPromotion.isOnline = dbQuizAnswer.isOnline;
                dbPromotion.isNew = dbQuizAnswer.isNew;
                dbPromotion.featured = dbQuizAnswer.featured;
                dbPromotion.firstName = dbQuizAnswer.firstName;
                dbPromotion.lastName = dbQuizAnswer.lastName;
                dbPromotion.profileColor = dbQuizAnswer.profileColor;
                dbPromotion.profilePicS3 = dbQuizAnswer.profilePicS3;
                dbPromotion.profileVidS3 = dbQuizAnswer.profileVidS3;
                dbPromotion.profileGifS3 = dbQuizAnswer.profileGifS3;
                dbPromotion.introText = dbQuizAnswer.introText;
                dbPromotion.save();
            }
        }
    }
    
    /**
     * Copies a request's profile outward. The user row also receives location, cleanRate and
     * numLikes, promotions receive cleanRate and numLikes, and quiz answers and matches receive
     * only the shared name, status and picture fields. It is skipped when the request belongs to
     * the signed-in user.
     */
    public void syncWithMatchReq(DbMatchReq dbMatchReq)
    {
        Assert.assertNotNull(dbMatchReq);

        Long myUserId = CClient.getInstance().getMyUserId();
        boolean isMe = (myUserId != null && myUserId == dbMatchReq.userId.longValue());
        
        if (!isMe) {
            DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbMatchReq.userId).executeSingle();
            if (dbUser != null) {
                dbUser.isOnline = dbMatchReq.isOnline;
                dbUser.isNew = dbMatchReq.isNew;
                dbUser.featured = dbMatchReq.featured;
                dbUser.firstName = dbMatchReq.firstName;
                dbUser.lastName = dbMatchReq.lastName;
                dbUser.profileColor = dbMatchReq.profileColor;
                dbUser.profilePicS3 = dbMatchReq.profilePicS3;
                dbUser.profileVidS3 = dbMatchReq.profileVidS3;
                dbUser.profileGifS3 = dbMatchReq.profileGifS3;
                dbUser.introText = dbMatchReq.introText;
                dbUser.locLat = dbMatchReq.locLat;
                dbUser.locLong = dbMatchReq.locLong;
                dbUser.cleanRate = dbMatchReq.cleanRate;
                dbUser.numLikes = dbMatchReq.numLikes;
                dbUser.save();
            }

            List<DbQuizAnswer> dbQuizAnswers = new Select().from(DbQuizAnswer.class).where("userId = ?", dbMatchReq.userId).execute();
            for (DbQuizAnswer dbQuizAnswer : dbQuizAnswers) {
                dbQuizAnswer.isOnline = dbMatchReq.isOnline;
                dbQuizAnswer.isNew = dbMatchReq.isNew;
                dbQuizAnswer.featured = dbMatchReq.featured;
                dbQuizAnswer.firstName = dbMatchReq.firstName;
                dbQuizAnswer.lastName = dbMatchReq.lastName;
                dbQuizAnswer.profileColor = dbMatchReq.profileColor;
                dbQuizAnswer.profilePicS3 = dbMatchReq.profilePicS3;
                dbQuizAnswer.profileVidS3 = dbMatchReq.profileVidS3;
                dbQuizAnswer.profileGifS3 = dbMatchReq.profileGifS3;
                dbQuizAnswer.introText = dbMatchReq.introText;
                dbQuizAnswer.save();
            }

            List<DbMatch> dbMatchs = new Select().from(DbMatch.class).where("userId = ?", dbMatchReq.userId).execute();
            for (DbMatch dbMatch : dbMatchs) {
                dbMatch.isOnline = dbMatchReq.isOnline;
                dbMatch.isNew = dbMatchReq.isNew;
                dbMatch.featured = dbMatchReq.featured;
                dbMatch.firstName = dbMatchReq.firstName;
                dbMatch.lastName = dbMatchReq.lastName;
                dbMatch.profileColor = dbMatchReq.profileColor;
                dbMatch.profilePicS3 = dbMatchReq.profilePicS3;
                dbMatch.profileVidS3 = dbMatchReq.profileVidS3;
                dbMatch.profileGifS3 = dbMatchReq.profileGifS3;
                dbMatch.introText = dbMatchReq.introText;
                dbMatch.save();
            }

            List<DbPromotion> dbPromotions = new Select().from(DbPromotion.class).where("userId = ?", dbMatchReq.userId).execute();
            for (DbPromotion dbPromotion : dbPromotions) {
                dbPromotion.isOnline = dbMatchReq.isOnline;
                dbPromotion.isNew = dbMatchReq.isNew;
                dbPromotion.featured = dbMatchReq.featured;
                dbPromotion.firstName = dbMatchReq.firstName;
                dbPromotion.lastName = dbMatchReq.lastName;
                dbPromotion.profileColor = dbMatchReq.profileColor;
                dbPromotion.profilePicS3 = dbMatchReq.profilePicS3;
                dbPromotion.profileVidS3 = dbMatchReq.profileVidS3;
                dbPromotion.profileGifS3 = dbMatchReq.profileGifS3;
                dbPromotion.introText = dbMatchReq.introText;
                dbPromotion.cleanRate = dbMatchReq.cleanRate;
                dbPromotion.numLikes = dbMatchReq.numLikes;
                dbPromotion.save();
            }
        }
    }
    
    /**
     * Copies a match's profile onto the user, quiz-answer, request and promotion rows for that
     * userId. Match rows hold only the shared name, status and picture fields, so that is all that
     * reaches the other tables from here. It is skipped for the signed-in user.
     */
    public void syncWithMatch(DbMatch dbMatch)
    {
        Assert.assertNotNull(dbMatch);

        Long myUserId = CClient.getInstance().getMyUserId();
        boolean isMe = (myUserId != null && myUserId == dbMatch.userId.longValue());
        
        if (!isMe) {
            DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbMatch.userId).executeSingle();
            if (dbUser != null) {
                dbUser.isOnline = dbMatch.isOnline;
                dbUser.isNew = dbMatch.isNew;
                dbUser.featured = dbMatch.featured;
                dbUser.firstName = dbMatch.firstName;
                dbUser.lastName = dbMatch.lastName;
                dbUser.profileColor = dbMatch.profileColor;
                dbUser.profilePicS3 = dbMatch.profilePicS3;
                dbUser.profileVidS3 = dbMatch.profileVidS3;
                dbUser.profileGifS3 = dbMatch.profileGifS3;
                dbUser.introText = dbMatch.introText;
                dbUser.save();
            }

            List<DbQuizAnswer> dbQuizAnswers = new Select().from(DbQuizAnswer.class).where("userId = ?", dbMatch.userId).execute();
            for (DbQuizAnswer dbQuizAnswer : dbQuizAnswers) {
                dbQuizAnswer.isOnline = dbMatch.isOnline;
                dbQuizAnswer.isNew = dbMatch.isNew;
                dbQuizAnswer.featured = dbMatch.featured;
                dbQuizAnswer.firstName = dbMatch.firstName;
                dbQuizAnswer.lastName = dbMatch.lastName;
                dbQuizAnswer.profileColor = dbMatch.profileColor;
                dbQuizAnswer.profilePicS3 = dbMatch.profilePicS3;
                dbQuizAnswer.profileVidS3 = dbMatch.profileVidS3;
                dbQuizAnswer.profileGifS3 = dbMatch.profileGifS3;
                dbQuizAnswer.introText = dbMatch.introText;
                dbQuizAnswer.save();
            }

            List<DbMatchReq> dbMatchReqs = new Select().from(DbMatchReq.class).where("userId = ?", dbMatch.userId).execute();
            for (DbMatchReq dbMatchReq : dbMatchReqs) {
                dbMatchReq.isOnline = dbMatch.isOnline;
                dbMatchReq.isNew = dbMatch.isNew;
                dbMatchReq.featured = dbMatch.featured;
                dbMatchReq.firstName = dbMatch.firstName;
                dbMatchReq.lastName = dbMatch.lastName;
                dbMatchReq.profileColor = dbMatch.profileColor;
                dbMatchReq.profilePicS3 = dbMatch.profilePicS3;
                dbMatchReq.profileVidS3 = dbMatch.profileVidS3;
                dbMatchReq.profileGifS3 = dbMatch.profileGifS3;
                dbMatchReq.introText = dbMatch.introText;
                dbMatchReq.save();
            }

            List<DbPromotion> dbPromotions = new Select().from(DbPromotion.class).where("userId = ?", dbMatch.userId).execute();
            for (DbPromotion dbPromotion : dbPromotions) {
                dbPromotion.isOnline = dbMatch.isOnline;
                dbPromotion.isNew = dbMatch.isNew;
                dbPromotion.featured = dbMatch.featured;
                dbPromotion.firstName = dbMatch.firstName;
                dbPromotion.lastName = dbMatch.lastName;
                dbPromotion.profileColor = dbMatch.profileColor;
                dbPromotion.profilePicS3 = dbMatch.profilePicS3;
                dbPromotion.profileVidS3 = dbMatch.profileVidS3;
                dbPromotion.profileGifS3 = dbMatch.profileGifS3;
                dbPromotion.introText = dbMatch.introText;
                dbPromotion.save();
            }
        }
    }
    
    /**
     * Copies a promotion's profile outward. The user row takes revealed, location, cleanRate and
     * numLikes as well, while quiz answers, requests and matches take only the shared name, status
     * and picture fields. It is skipped when the promotion's user is the signed-in user.
     */
    public void syncWithPromotion(DbPromotion dbPromotion)
    {
        Assert.assertNotNull(dbPromotion);

        Long myUserId = CClient.getInstance().getMyUserId();
        boolean isMe = (myUserId != null && myUserId == dbPromotion.userId.longValue());
        
        if (!isMe) {
            DbUser dbUser = new Select().from(DbUser.class).where("userId = ?", dbPromotion.userId).executeSingle();
            if (dbUser != null) {
                dbUser.revealed = dbPromotion.revealed;
                dbUser.isOnline = dbPromotion.isOnline;
                dbUser.isNew = dbPromotion.isNew;
                dbUser.featured = dbPromotion.featured;
                dbUser.firstName = dbPromotion.firstName;
                dbUser.lastName = dbPromotion.lastName;
                dbUser.profileColor = dbPromotion.profileColor;
                dbUser.profilePicS3 = dbPromotion.profilePicS3;
                dbUser.profileVidS3 = dbPromotion.profileVidS3;
                dbUser.profileGifS3 = dbPromotion.profileGifS3;
                dbUser.introText = dbPromotion.introText;
                dbUser.locLat = dbPromotion.locLat;
                dbUser.locLong = dbPromotion.locLong;
                dbUser.cleanRate = dbPromotion.cleanRate;
                dbUser.numLikes = dbPromotion.numLikes;
                dbUser.save();
            }

            List<DbQuizAnswer> dbQuizAnswers = new Select().from(DbQuizAnswer.class).where("userId = ?", dbPromotion.userId).execute();
            for (DbQuizAnswer dbQuizAnswer : dbQuizAnswers) {
                dbQuizAnswer.isOnline = dbPromotion.isOnline;
                dbQuizAnswer.isNew = dbPromotion.isNew;
                dbQuizAnswer.featured = dbPromotion.featured;
                dbQuizAnswer.firstName = dbPromotion.firstName;
                dbQuizAnswer.lastName = dbPromotion.lastName;
                dbQuizAnswer.profileColor = dbPromotion.profileColor;
                dbQuizAnswer.profilePicS3 = dbPromotion.profilePicS3;
                dbQuizAnswer.profileVidS3 = dbPromotion.profileVidS3;
                dbQuizAnswer.profileGifS3 = dbPromotion.profileGifS3;
                dbQuizAnswer.introText = dbPromotion.introText;
                dbQuizAnswer.save();
            }
            
            List<DbMatchReq> dbMatchReqs = new Select().from(DbMatchReq.class).where("userId = ?", dbPromotion.userId).execute();
            for (DbMatchReq dbMatchReq : dbMatchReqs) {
                dbMatchReq.isOnline = dbPromotion.isOnline;
                dbMatchReq.isNew = dbPromotion.isNew;
                dbMatchReq.featured = dbPromotion.featured;
                dbMatchReq.firstName = dbPromotion.firstName;
                dbMatchReq.lastName = dbPromotion.lastName;
                dbMatchReq.profileColor = dbPromotion.profileColor;
                dbMatchReq.profilePicS3 = dbPromotion.profilePicS3;
                dbMatchReq.profileVidS3 = dbPromotion.profileVidS3;
                dbMatchReq.profileGifS3 = dbPromotion.profileGifS3;
                dbMatchReq.introText = dbPromotion.introText;
                dbMatchReq.save();
            }
            
            List<DbMatch> dbMatchs = new Select().from(DbMatch.class).where("userId = ?", dbPromotion.userId).execute();
            for (DbMatch dbMatch : dbMatchs) {
                dbMatch.isOnline = dbPromotion.isOnline;
                dbMatch.isNew = dbPromotion.isNew;
                dbMatch.featured = dbPromotion.featured;
                dbMatch.firstName = dbPromotion.firstName;
                dbMatch.lastName = dbPromotion.lastName;
                dbMatch.profileColor = dbPromotion.profileColor;
                dbMatch.profilePicS3 = dbPromotion.profilePicS3;
                dbMatch.profileVidS3 = dbPromotion.profileVidS3;
                dbMatch.profileGifS3 = dbPromotion.profileGifS3;
                dbMatch.introText = dbPromotion.introText;
                dbMatch.save();
            }
        }
    }
}
