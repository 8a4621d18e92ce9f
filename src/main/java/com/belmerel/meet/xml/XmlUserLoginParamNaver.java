/*
 * Simple XML mapping for the naver login child, where the access token is required and birthYear
 * and gender are optional.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "naver", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLoginParamNaver {
    @Attribute(name = "birthYear", required = false)
    public Integer birthYear;
    @Attribute(name = "gender", required = false)
    public String gender;
    /**
     * Required, so this child cannot be read or written without it.
     */
    @Attribute(name = "naverAccessToken", required = true)
    public String naverAccessToken;
}
