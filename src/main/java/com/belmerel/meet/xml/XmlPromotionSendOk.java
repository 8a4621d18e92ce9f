/*
 * Maps the promotionSendOk reply, whose single required receivedAudienceSize is read into a boxed
 * Integer; a missing attribute makes reading fail rather than default to zero.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionSendOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionSendOk {
    @Attribute(name = "receivedAudienceSize", required = true)
    public Integer receivedAudienceSize;
}
