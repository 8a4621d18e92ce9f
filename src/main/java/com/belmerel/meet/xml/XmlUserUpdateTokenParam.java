package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML container object to store the input parameters of the USER_UPDATE_TOKEN API call.
 *
 */
@Root(name = "userUpdateTokenParam", strict = false)
@Namespace(reference = "https://www.datingservice.example")
public class XmlUserUpdateTokenParam extends XmlApiParam {

    /**
     * Default constructor.
     */
    public XmlUserUpdateTokenParam() {

    }
}
