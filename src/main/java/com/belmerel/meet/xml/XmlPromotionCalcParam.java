/*
 * Maps a promotionCalcParam request that describes an audience by two gender flags, an age range
 * and a maximum distance, with an optional new-users-only flag.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionCalcParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionCalcParam extends XmlApiParam {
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
     * This flag is optional here but required in XmlPromotionSendParam, which repeats the other
     * five filter attributes with the same names and types.
     */
    @Attribute(name = "newUsersOnly", required = false)
    public Boolean newUsersOnly;
}
