/*
 * Maps a purchaseNewParam request that must contain one purchase child element, read into
 * XmlPurchase; reading throws when that element is missing.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "purchaseNewParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPurchaseNewParam extends XmlApiParam {
    @Element(name = "purchase", required = true)
    public XmlPurchase purchase;
}
