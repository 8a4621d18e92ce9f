/*
 * Adds a required match id and four optional content attributes, and each null content field is
 * not written. Nothing here requires any of msg, tag or the picture fields to be set, so all four
 * may be absent together.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chatNewParam", strict = false)
public class XmlChatNewParam extends XmlApiParam {
    @Attribute(name = "matchId", required = true)
    public Long matchId;

    @Attribute(name = "picS3", required = false)
    public String picS3;

    @Attribute(name = "picColor", required = false)
    public String picColor;

    @Attribute(name = "tag", required = false)
    public Integer tag;

    @Attribute(name = "msg", required = false)
    public String msg;
}
