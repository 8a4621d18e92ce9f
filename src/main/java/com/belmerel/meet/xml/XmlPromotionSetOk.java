/*
 * Maps the reply that carries a required promotionRxId and an optional highlight flag, the same
 * two attributes as XmlPromotionSetParam.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Its root name is promotionSetOk, the answer to promotionSetParam.
 */
@SuppressWarnings("unused")
@Root(name = "promotionSetOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionSetOk {
    @Attribute(name = "promotionRxId", required = true)
    public Long promotionRxId;

    /**
     * This is a boxed Boolean, so an absent attribute yields null, which callers must tell apart
     * from false.
     */
    @Attribute(name = "highlight", required = false)
    public Boolean highlight;
}
