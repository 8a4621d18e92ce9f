/*
 * Maps one media element, read as an entry of the inline list in XmlMediaGetOk, with a required
 * id, language code, title and url.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "media", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlMedia {
    @SuppressWarnings("unused")
    @Attribute(name = "mediaId", required = true)
    public Integer mediaId;

    @Attribute(name = "langCode", required = true)
    public String langCode;

    @Attribute(name = "title", required = true)
    public String title;

    @Attribute(name = "url", required = true)
    public String url;

    /**
     * This is a boxed Boolean, so an absent landscape attribute leaves null rather than false, and
     * unboxing it without a check throws.
     */
    @Attribute(name = "landscape", required = false)
    public Boolean landscape;
}
