/*
 * Maps a purchase element holding an order id, a product id and an order date for iOS and for
 * Android, all as optional strings.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "purchase", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPurchase {
    /**
     * Every attribute here is optional, so an element with only one platform's three values, or
     * with none, reads without error. The dates stay unparsed strings.
     */
    @Attribute(name = "iosOrderId", required = false)
    public String iosOrderId;

    @Attribute(name = "iosProductId", required = false)
    public String iosProductId;

    @Attribute(name = "iosOrderDate", required = false)
    public String iosOrderDate;

    @Attribute(name = "androidOrderId", required = false)
    public String androidOrderId;

    @Attribute(name = "androidProductId", required = false)
    public String androidProductId;

    @Attribute(name = "androidOrderDate", required = false)
    public String androidOrderDate;
}
