/*
 * Maps a promotionSendParam request that combines the audience filter attributes of
 * XmlPromotionCalcParam with the message text and optional store product ids.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionSendParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionSendParam extends XmlApiParam {
    @Attribute(name = "allowMale", required = true)
    public Boolean allowMale;

    @Attribute(name = "allowFemale", required = true)
    public Boolean allowFemale;

    @Attribute(name = "ageMin", required = true)
    public Integer ageMin;

    @Attribute(name = "ageMax", required = true)
    public Integer ageMax;

    @Attribute(name = "distanceMax", required = true)
    public Integer distanceMax;

    /**
     * This flag is required here, unlike in XmlPromotionCalcParam, so writing the request with
     * newUsersOnly null throws.
     */
    @Attribute(name = "newUsersOnly", required = true)
    public Boolean newUsersOnly;

    @Attribute(name = "message", required = true)
    public String message;

    /**
     * Both product ids are optional, and a null one is left out when written, so a request may
     * carry either, both or neither.
     */
    @Attribute(name = "iosProductId", required = false)
    public String iosProductId;

    @Attribute(name = "androidProductId", required = false)
    public String androidProductId;
}
