/*
 * Simple XML mapping for a user profile element, shared by the userGetOk reply, which subclasses
 * it, and the userSearchOk reply, which lists it. Every attribute has a boxed type, so an absent
 * optional attribute reads as null rather than false or zero, and calling code must tell the two
 * apart. Required attributes make reading fail when they are missing and make writing fail when
 * they are null. Because strict is false, undeclared attributes are ignored. Times such as
 * userModTime and quizModTime, and lists such as keywords and languages, arrive as plain strings
 * and are not parsed here.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "user", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUser {
    /**
     * ageMax and ageMin are independent optional attributes; either may be null while the other is
     * set.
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
    /**
     * Required, so a user element without birthYear fails to deserialize.
     */
    @Attribute(name = "birthYear", required = true)
    public Integer birthYear;
    @Attribute(name = "cityName", required = false)
    public String cityName;
    /**
     * Decimal value; XmlUserRateOk and XmlUserRateParam carry a cleanRate attribute of the same
     * Double type.
     */
    @Attribute(name = "cleanRate", required = false)
    public Double cleanRate;
    @Attribute(name = "clearToOthers", required = false)
    public Boolean clearToOthers;
    @Attribute(name = "countryCode", required = false)
    public String countryCode;
    @Attribute(name = "displayInKm", required = false)
    public Boolean displayInKm;
    /**
     * Optional double, like locLat and locLong, while distanceMax below is a whole number.
     */
    @Attribute(name = "distanceFromMe", required = false)
    public Double distanceFromMe;
    @Attribute(name = "distanceMax", required = false)
    public Integer distanceMax;
    @Attribute(name = "faceDetected", required = false)
    public Boolean faceDetected;
    @Attribute(name = "featured", required = true)
    public Boolean featured;
    /**
     * firstName and lastName are both required, so an element lacking either name fails to read.
     */
    @Attribute(name = "firstName", required = true)
    public String firstName;
    @Attribute(name = "gender", required = true)
    public String gender;
    @Attribute(name = "gifAnimation", required = false)
    public Boolean gifAnimation;
    @Attribute(name = "hideFromFbFriends", required = false)
    public Boolean hideFromFbFriends;
    @Attribute(name = "introText", required = false)
    public String introText;
    @Attribute(name = "isAdmin", required = true)
    public Boolean isAdmin;
    @Attribute(name = "isNew", required = true)
    public Boolean isNew;
    @Attribute(name = "isOnline", required = true)
    public Boolean isOnline;
    @Attribute(name = "isSafe", required = false)
    public Boolean isSafe;
    /**
     * Required single string; the keyword replies XmlUserAddKeywordOk and XmlUserDelKeywordOk also
     * return keywords as one string rather than a list.
     */
    @Attribute(name = "keywords", required = true)
    public String keywords;
    @Attribute(name = "langCode", required = true)
    public String langCode;
    @Attribute(name = "languages", required = true)
    public String languages;
    @Attribute(name = "lastName", required = true)
    public String lastName;
    /**
     * locLat and locLong are optional independently, so one may be set without the other.
     */
    @Attribute(name = "locLat", required = false)
    public Double locLat;
    @Attribute(name = "locLong", required = false)
    public Double locLong;
    @Attribute(name = "matchReqStatus", required = false)
    public String matchReqStatus;
    @Attribute(name = "needToAnswer", required = true)
    public Boolean needToAnswer;
    @Attribute(name = "newUsersOnly", required = false)
    public Boolean newUsersOnly;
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
    @Attribute(name = "numLikes", required = false)
    public Integer numLikes;
    /**
     * Time kept as raw text, like the other time attributes in this class.
     */
    @Attribute(name = "proExpTime", required = false)
    public String proExpTime;
    @Attribute(name = "profileColor", required = false)
    public String profileColor;
    /**
     * profileGifS3, profilePicS3 and profileVidS3 are optional strings passed through unchanged.
     */
    @Attribute(name = "profileGifS3", required = false)
    public String profileGifS3;
    @Attribute(name = "profilePicS3", required = false)
    public String profilePicS3;
    @Attribute(name = "profileVidS3", required = false)
    public String profileVidS3;
    /**
     * The promotion attributes mirror ageMax, ageMin, allowFemale, allowMale, distanceMax and
     * newUsersOnly one for one, plus promotionMessage, and all of them are optional.
     */
    @Attribute(name = "promotionAgeMax", required = false)
    public Integer promotionAgeMax;
    @Attribute(name = "promotionAgeMin", required = false)
    public Integer promotionAgeMin;
    @Attribute(name = "promotionAllowFemale", required = false)
    public Boolean promotionAllowFemale;
    @Attribute(name = "promotionAllowMale", required = false)
    public Boolean promotionAllowMale;
    @Attribute(name = "promotionDistanceMax", required = false)
    public Integer promotionDistanceMax;
    @Attribute(name = "promotionMessage", required = false)
    public String promotionMessage;
    @Attribute(name = "promotionNewUsersOnly", required = false)
    public Boolean promotionNewUsersOnly;
    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;
    @Attribute(name = "revealed", required = true)
    public Boolean revealed;
    @Attribute(name = "sortKind", required = false)
    public String sortKind;
    @Attribute(name = "subCityName", required = false)
    public String subCityName;
    @Attribute(name = "unrevealedUsersOnly", required = false)
    public Boolean unrevealedUsersOnly;
    /**
     * Long here, matching XmlUserGetParam, XmlUserDelParam and XmlUserDelOk.
     */
    @Attribute(name = "userId", required = true)
    public Long userId;
    @Attribute(name = "userModTime", required = true)
    public String userModTime;
    @Attribute(name = "verified", required = true)
    public Boolean verified;
}
