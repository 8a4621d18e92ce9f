/*
 * Maps one answer entry of XmlQuizAnswerOk, holding a user's id and names, optional profile media
 * and text, an integer answer, a creation time string and four status flags.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The inline list in XmlQuizAnswerOk matches its child elements to this class by this root name,
 * answer.
 */
@Root(name = "answer", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizAnswerOkAnswer {
    @Attribute(name = "userId", required = true)
    public Long userId;

    @Attribute(name = "firstName", required = true)
    public String firstName;

    @Attribute(name = "lastName", required = true)
    public String lastName;

    /**
     * The five profile attributes from here to profileColor are optional and stay null when
     * absent.
     */
    @Attribute(name = "profilePicS3", required = false)
    public String profilePicS3;

    @Attribute(name = "profileVidS3", required = false)
    public String profileVidS3;

    @Attribute(name = "profileGifS3", required = false)
    public String profileGifS3;

    @Attribute(name = "introText", required = false)
    public String introText;

    @Attribute(name = "profileColor", required = false)
    public String profileColor;

    /**
     * The answer is a required Integer, the same type as correctAnswer in XmlQuiz.
     */
    @Attribute(name = "answer", required = true)
    public Integer answer;

    @Attribute(name = "creationTime", required = true)
    public String creationTime;

    /**
     * The flags isNew, isOnline, featured and blocked are all required, so each is non-null after
     * a successful read and can be unboxed directly.
     */
    @Attribute(name = "isNew", required = true)
    public Boolean isNew;

    @Attribute(name = "isOnline", required = true)
    public Boolean isOnline;

    @Attribute(name = "featured", required = true)
    public Boolean featured;

    @Attribute(name = "blocked", required = true)
    public Boolean blocked;
}
