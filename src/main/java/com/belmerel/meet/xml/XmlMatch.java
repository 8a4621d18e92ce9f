/*
 * Maps one "match" element: four required Boolean flags, ids for the match and its request, a
 * required creation time, optional latest-chat details, and a user's id, names and optional
 * profile media keys. Each optional attribute reads back as null when absent, and each missing
 * required one makes reading throw.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "match", strict = false)
public class XmlMatch {
    @Attribute(name = "highlight", required = true)
    public Boolean highlight;

    @Attribute(name = "isNew", required = true)
    public Boolean isNew;

    @Attribute(name = "chatMsg", required = false)
    public String chatMsg;

    /**
     * A Long wrapper, so an absent attribute reads as null rather than 0, and unboxing it then
     * throws.
     */
    @Attribute(name = "chatId", required = false)
    public Long chatId;

    @Attribute(name = "matchId", required = true)
    public Long matchId;

    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;

    /**
     * Kept as raw text like creationTime; nothing here parses it.
     */
    @Attribute(name = "chatTime", required = false)
    public String chatTime;

    @Attribute(name = "creationTime", required = true)
    public String creationTime;

    /**
     * The chat picture fields are independent optional attributes, so either may be present
     * without the other.
     */
    @Attribute(name = "chatPicS3", required = false)
    public String chatPicS3;

    @Attribute(name = "chatPicColor", required = false)
    public String chatPicColor;

    @Attribute(name = "isOnline", required = true)
    public Boolean isOnline;

    @Attribute(name = "featured", required = true)
    public Boolean featured;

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
