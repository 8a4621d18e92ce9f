/*
 * Maps a promotionPreviewParam request carrying one required message attribute; writing it with
 * message null throws, since a required attribute must have a value.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionPreviewParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionPreviewParam extends XmlApiParam {
    @Attribute(name = "message", required = true)
    public String message;
}
