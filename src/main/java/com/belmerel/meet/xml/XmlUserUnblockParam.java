package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML container object to store the input parameters of the USER_UNBLOCK API call.
 *
 */
@Root(name = "userUnblockParam", strict = false)
@Namespace(reference = "https://www.datingservice.example")
public class XmlUserUnblockParam extends XmlApiParam {

    /**
     * This attribute is required. Serialising this object while the field is still null fails, so
     * set it before sending.
     */
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;


    /**
     * Default constructor.
     */
    public XmlUserUnblockParam() {

    }
}
