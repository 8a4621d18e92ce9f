/*
 * Maps a promotionSetParam request that targets one promotion by its required promotionRxId, the
 * same id XmlPromotion carries, and may set its highlight flag.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionSetParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionSetParam extends XmlApiParam {
    @Attribute(name = "promotionRxId", required = true)
    public Long promotionRxId;

    @Attribute(name = "highlight", required = false)
    public Boolean highlight;
}
