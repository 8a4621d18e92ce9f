/*
 * Simple XML mapping for the google login child, where the id token is required and birthYear and
 * gender are optional.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "google", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLoginParamGoogle {
    @Attribute(name = "birthYear", required = false)
    public Integer birthYear;
    @Attribute(name = "gender", required = false)
    public String gender;
    /**
     * Required, so this child cannot be read or written without it.
     */
    @Attribute(name = "googleIdToken", required = true)
    public String googleIdToken;
}
