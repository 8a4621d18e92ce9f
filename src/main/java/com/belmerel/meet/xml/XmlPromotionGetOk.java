/*
 * Maps the promotionGetOk reply as an inline list of XmlPromotion entries, each a promotion
 * element directly under the root; an empty reply is accepted because the list is not required.
 */
package com.belmerel.meet.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionGetOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionGetOk {
    @ElementList(name="promotion", inline=true, required = false)
    public ArrayList<XmlPromotion> promotions;
}
