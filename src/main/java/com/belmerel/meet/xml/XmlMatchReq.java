/*
 * Maps one "matchReq" element: request id, status string, flags, a user's gender, birth year,
 * rates, optional location, names and profile media. Required attributes throw when missing on
 * read; optional ones read back as null.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "matchReq", strict = false)
public class XmlMatchReq {
    @Attribute(name = "msg", required = false)
    public String msg;

    @Attribute(name = "matchReqId", required = true)
    public Long matchReqId;

    @Attribute(name = "gender", required = true)
    public String gender;

    @Attribute(name = "highlight", required = true)
    public Boolean highlight;

    /**
     * Location is split into two optional attributes, so one may be present without the other;
     * check both before use.
     */
    @Attribute(name = "locLong", required = false)
    public Double locLong;

    /**
     * Status is a free string, and no set of allowed values is enforced here.
     */
    @Attribute(name = "status", required = true)
    public String status;

    @Attribute(name = "locLat", required = false)
    public Double locLat;

    @Attribute(name = "isNew", required = true)
    public Boolean isNew;

    /**
     * A required Integer that holds a year rather than an age, so any age must be derived from it.
     */
    @Attribute(name = "birthYear", required = true)
    public Integer birthYear;

    @Attribute(name = "isOnline", required = true)
    public Boolean isOnline;

    /**
     * cleanRate is optional and may be null, while correctRate is required, so only correctRate
     * can be unboxed without a null check.
     */
    @Attribute(name = "cleanRate", required = false)
    public Double cleanRate;

    @Attribute(name = "featured", required = true)
    public Boolean featured;

    @Attribute(name = "introText", required = false)
    public String introText;

    /**
     * Null, not zero, when the attribute is absent.
     */
    @Attribute(name = "numLikes", required = false)
    public Integer numLikes;

    @Attribute(name = "creationTime", required = true)
    public String creationTime;

    @Attribute(name = "profileColor", required = false)
    public String profileColor;

    @Attribute(name = "correctRate", required = true)
    public Double correctRate;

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
