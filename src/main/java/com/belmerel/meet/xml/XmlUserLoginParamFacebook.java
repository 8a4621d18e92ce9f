/*
 * Simple XML mapping for the facebook login child, where the access token is required and
 * birthYear and gender are optional.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "facebook", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLoginParamFacebook {
    @Attribute(name = "birthYear", required = false)
    public Integer birthYear;
    /**
     * Required, so this child cannot be read or written without it.
     */
    @Attribute(name = "fbAccessToken", required = true)
    public String fbAccessToken;
    @Attribute(name = "gender", required = false)
    public String gender;
}
