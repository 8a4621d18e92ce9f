/*
 * Maps the purchaseNewOk reply, whose only attribute, proExpTime, is optional and kept as a raw
 * string, so it is null when omitted.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "purchaseNewOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPurchaseNewOk {
    @Attribute(name = "proExpTime", required = false)
    public String proExpTime;
}
