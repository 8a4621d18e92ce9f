package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML container object to store the result output of the USER_UNBLOCK API call.
 *
 */
@Root(name = "userUnblockOk", strict = false)
@Namespace(reference = "https://www.datingservice.example")
public class XmlUserUnblockOk {

    /**
     * This attribute is required, so reading a reply without targetUserId fails in Simple XML
     * instead of leaving the field null.
     */
    @Attribute(name = "targetUserId", required = true)
    public Integer targetUserId;


    /**
     * Default constructor.
     */
    public XmlUserUnblockOk() {

    }
}
