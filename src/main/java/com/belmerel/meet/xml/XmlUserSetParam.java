/*
 * Holds the optional attributes of a userSetParam element in the declared namespace as public
 * boxed fields, on top of whatever XmlApiParam contributes. The attribute names match those in
 * XmlUserSetOk, except that faceDetected, isSafe, notifAnswer and notifLike are absent. Every
 * field starts as null. When the object is written, Simple XML emits only the optional attributes
 * whose fields are non-null, so a request carries just the fields the caller assigned.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML container object to store the input parameters of the USER_SET API call.
 *
 */
@Root(name = "userSetParam", strict = false)
@Namespace(reference = "https://www.datingservice.example")
public class XmlUserSetParam extends XmlApiParam {

    /**
     * Leaving this null omits the attribute from the written XML, whereas false writes it
     * explicitly.
     */
    @Attribute(name = "active", required = false)
    public Boolean active;

    /**
     * Sent as given: nothing here checks that ageMax is at least ageMin.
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

    /**
     * Written with the Double's string form. For example, 48.85 becomes locLat="48.85", and a null
     * value drops the attribute.
     */
    @Attribute(name = "locLat", required = false)
    public Double locLat;
    @Attribute(name = "locLong", required = false)
    public Double locLong;

    @Attribute(name = "newUsersOnly", required = false)
    public Boolean newUsersOnly;

    /**
     * This group has no notifAnswer or notifLike, although the result carries both.
     */
    @Attribute(name = "notifChat", required = false)
    public Boolean notifChat;
    @Attribute(name = "notifFeaturedUser", required = false)
    public Boolean notifFeaturedUser;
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
     * Free text; no allowed values are enforced on this side.
     */
    @Attribute(name = "sortKind", required = false)
    public String sortKind;

    @Attribute(name = "subCityName", required = false)
    public String subCityName;

    /**
     * Null by default, like every field here, so it is left out of the request unless it is set.
     */
    @Attribute(name = "unrevealedUsersOnly", required = false)
    public Boolean unrevealedUsersOnly;


    /**
     * Default constructor.
     */
    public XmlUserSetParam() {

    }
}
