/*
 * Maps the attributes of a userSetOk element in the declared namespace onto public boxed fields
 * through the Simple XML framework, which builds the object with the no-argument constructor and
 * then assigns each attribute it finds. Every attribute is optional, so a field stays null when
 * its attribute is missing. Because the root is non-strict, elements and attributes not declared
 * here are skipped instead of failing the read.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML container object to store the result output of the USER_SET API call.
 *
 */
@Root(name = "userSetOk", strict = false)
@Namespace(reference = "https://www.datingservice.example")
public class XmlUserSetOk {

    /**
     * Boxed rather than primitive so that an absent attribute reads as null instead of false;
     * callers must check for null before unboxing or they get a NullPointerException.
     */
    @Attribute(name = "active", required = false)
    public Boolean active;

    /**
     * Stored exactly as read: nothing in this class relates ageMax to ageMin or limits their
     * range.
     */
    @Attribute(name = "ageMax", required = false)
    public Integer ageMax;
    @Attribute(name = "ageMin", required = false)
    public Integer ageMin;

    @Attribute(name = "allowFemale", required = false)
    public Boolean allowFemale;
    @Attribute(name = "allowMale", required = false)
    public Boolean allowMale;
    @Attribute(name = "allowNotifs", required = false)
    public Boolean allowNotifs;
    @Attribute(name = "allowSearch", required = false)
    public Boolean allowSearch;

    @Attribute(name = "androidDeviceId", required = false)
    public String androidDeviceId;
    @Attribute(name = "appleDeviceToken", required = false)
    public String appleDeviceToken;
    @Attribute(name = "badgeNum", required = false)
    public Integer badgeNum;

    @Attribute(name = "cityName", required = false)
    public String cityName;
    @Attribute(name = "clearToOthers", required = false)
    public Boolean clearToOthers;

    @Attribute(name = "countryCode", required = false)
    public String countryCode;

    @Attribute(name = "displayInKm", required = false)
    public Boolean displayInKm;
    @Attribute(name = "distanceMax", required = false)
    public Integer distanceMax;

    /**
     * faceDetected, isSafe, notifAnswer and notifLike occur in this result but are not declared in
     * XmlUserSetParam, so they can be read back here but not sent through that parameter object.
     */
    @Attribute(name = "faceDetected", required = false)
    public Boolean faceDetected;

    @Attribute(name = "gifAnimation", required = false)
    public Boolean gifAnimation;

    @Attribute(name = "hideFromFbFriends", required = false)
    public Boolean hideFromFbFriends;

    @Attribute(name = "introText", required = false)
    public String introText;
    @Attribute(name = "isAdmin", required = false)
    public Boolean isAdmin;
    @Attribute(name = "isOnline", required = false)
    public Boolean isOnline;
    @Attribute(name = "isSafe", required = false)
    public Boolean isSafe;

    /**
     * Parsed from the attribute text as a Double, so text that is not a number makes the whole
     * read fail rather than leaving the field null.
     */
    @Attribute(name = "locLat", required = false)
    public Double locLat;
    @Attribute(name = "locLong", required = false)
    public Double locLong;

    @Attribute(name = "newUsersOnly", required = false)
    public Boolean newUsersOnly;

    /**
     * Not declared in XmlUserSetParam; see the note on faceDetected.
     */
    @Attribute(name = "notifAnswer", required = false)
    public Boolean notifAnswer;
    @Attribute(name = "notifChat", required = false)
    public Boolean notifChat;
    @Attribute(name = "notifFeaturedUser", required = false)
    public Boolean notifFeaturedUser;
    @Attribute(name = "notifLike", required = false)
    public Boolean notifLike;
    @Attribute(name = "notifMatch", required = false)
    public Boolean notifMatch;
    @Attribute(name = "notifMatchReq", required = false)
    public Boolean notifMatchReq;
    @Attribute(name = "notifNewUser", required = false)
    public Boolean notifNewUser;
    @Attribute(name = "notifProfilePic", required = false)
    public Boolean notifProfilePic;
    @Attribute(name = "notifPromotion", required = false)
    public Boolean notifPromotion;

    @Attribute(name = "profileColor", required = false)
    public String profileColor;
    @Attribute(name = "profileGifS3", required = false)
    public String profileGifS3;
    @Attribute(name = "profilePicS3", required = false)
    public String profilePicS3;
    @Attribute(name = "profileVidS3", required = false)
    public String profileVidS3;

    /**
     * Kept as raw text; no set of allowed values is checked here, so any string in the attribute
     * is accepted.
     */
    @Attribute(name = "sortKind", required = false)
    public String sortKind;

    @Attribute(name = "subCityName", required = false)
    public String subCityName;

    /**
     * Like every field here, this is null when the attribute is missing, which is distinct from an
     * explicit false.
     */
    @Attribute(name = "unrevealedUsersOnly", required = false)
    public Boolean unrevealedUsersOnly;


    /**
     * Default constructor.
     */
    public XmlUserSetOk() {

    }
}
