/*
 * Maps "chatNewOk": the chat id, match id and creation time are required. The picture, tag and
 * message fields mirror the optional inputs of XmlChatNewParam and may be null. The creation time
 * stays an unparsed string.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chatNewOk", strict = false)
public class XmlChatNewOk {
    @Attribute(name = "creationTime", required = true)
    public String creationTime;

    @Attribute(name = "picS3", required = false)
    public String picS3;

    @Attribute(name = "picColor", required = false)
    public String picColor;

    @Attribute(name = "tag", required = false)
    public Integer tag;

    @Attribute(name = "msg", required = false)
    public String msg;

    @Attribute(name = "chatId", required = true)
    public Long chatId;

    @Attribute(name = "matchId", required = true)
    public Long matchId;
}
