/*
 * Maps one promotion element, read as an entry of the inline list in XmlPromotionGetOk, with the
 * promotion's ids, a user's profile details, a message and several flags. Fourteen of its
 * attributes are required, so reading an element that lacks any of them throws, while the nine
 * optional ones stay null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotion", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotion {
    /**
     * There are two separate required ids here, and XmlPromotionSetParam and XmlPromotionSetOk
     * refer to a promotion by promotionRxId alone.
     */
    @Attribute(name = "promotionRxId", required = true)
    public Long promotionRxId;

    @Attribute(name = "promotionTxId", required = true)
    public Long promotionTxId;

    @Attribute(name = "userId", required = true)
    public Long userId;

    @Attribute(name = "firstName", required = true)
    public String firstName;

    @Attribute(name = "lastName", required = true)
    public String lastName;

    @Attribute(name = "gender", required = true)
    public String gender;

    @Attribute(name = "profilePicS3", required = false)
    public String profilePicS3;

    @Attribute(name = "profileVidS3", required = false)
    public String profileVidS3;

    @Attribute(name = "profileGifS3", required = false)
    public String profileGifS3;

    @Attribute(name = "introText", required = false)
    public String introText;

    @Attribute(name = "profileColor", required = false)
    public String profileColor;

    @Attribute(name = "revealed", required = true)
    public Boolean revealed;

    @Attribute(name = "promotionMessage", required = true)
    public String promotionMessage;

    @Attribute(name = "birthYear", required = true)
    public Integer birthYear;

    /**
     * The optional numbers are boxed as Double and Integer, so each stays null when its attribute
     * is absent, and unboxing one without a null check throws NullPointerException.
     */
    @Attribute(name = "cleanRate", required = false)
    public Double cleanRate;

    @Attribute(name = "locLat", required = false)
    public Double locLat;

    @Attribute(name = "locLong", required = false)
    public Double locLong;

    @Attribute(name = "numLikes", required = false)
    public Integer numLikes;

    /**
     * The creation time is kept as the raw attribute string, and this class does no date parsing.
     */
    @Attribute(name = "creationTime", required = true)
    public String creationTime;

    @Attribute(name = "isNew", required = true)
    public Boolean isNew;

    @Attribute(name = "isOnline", required = true)
    public Boolean isOnline;

    @Attribute(name = "featured", required = true)
    public Boolean featured;

    /**
     * Here highlight is required, unlike the optional highlight in XmlPromotionSetParam and
     * XmlPromotionSetOk.
     */
    @Attribute(name = "highlight", required = true)
    public Boolean highlight;
}
