/*
 * Maps an empty promotionPreviewOk reply, where only the root element name matters and strict
 * false lets any content be ignored.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionPreviewOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionPreviewOk { }
