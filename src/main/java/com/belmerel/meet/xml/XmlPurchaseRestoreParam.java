/*
 * Maps the purchaseRestoreParam request element, which adds no attributes or children to those
 * XmlApiParam declares.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "purchaseRestoreParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPurchaseRestoreParam extends XmlApiParam {
}
