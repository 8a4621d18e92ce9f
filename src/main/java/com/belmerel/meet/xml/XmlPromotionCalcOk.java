/*
 * Maps a reply element carrying one required audienceSize integer; reading throws if that
 * attribute is absent and ignores any others.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "purchaseNewOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionCalcOk {
    @Attribute(name = "audienceSize", required = true)
    public Integer audienceSize;
}
