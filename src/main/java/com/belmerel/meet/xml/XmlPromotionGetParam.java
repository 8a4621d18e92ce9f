/*
 * Maps a promotionGetParam request whose only own content is an optional listOption child of type
 * XmlListOption; when that field is null, no listOption element is written.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "promotionGetParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlPromotionGetParam extends XmlApiParam {
    @Element(name = "listOption", required = false)
    public XmlListOption listOption;
}
