/*
 * Maps one "chat" element: the message fields (time, read flag, optional text, tag and picture)
 * together with a user's id, names and optional profile media keys. Required attributes make
 * reading throw when missing; optional ones come back null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "chat", strict = false)
public class XmlChat {
    /**
     * Kept as raw text; nothing here parses it as a date.
     */
    @Attribute(name = "creationTime", required = true)
    public String creationTime;

    @Attribute(name = "hasRead", required = true)
    public Boolean hasRead;

    @Attribute(name = "picS3", required = false)
    public String picS3;

    @Attribute(name = "picColor", required = false)
    public String picColor;

    /**
     * An Integer wrapper, so an absent tag reads as null, not zero.
     */
    @Attribute(name = "tag", required = false)
    public Integer tag;

    @Attribute(name = "msg", required = false)
    public String msg;

    @Attribute(name = "chatId", required = true)
    public Long chatId;

    @Attribute(name = "introText", required = false)
    public String introText;

    @Attribute(name = "profileColor", required = false)
    public String profileColor;

    @Attribute(name = "profileGifS3", required = false)
    public String profileGifS3;

    @Attribute(name = "profilePicS3", required = false)
    public String profilePicS3;

    @Attribute(name = "profileVidS3", required = false)
    public String profileVidS3;

    @Attribute(name = "userId", required = true)
    public Long userId;

    @Attribute(name = "firstName", required = true)
    public String firstName;

    @Attribute(name = "lastName", required = true)
    public String lastName;
}
