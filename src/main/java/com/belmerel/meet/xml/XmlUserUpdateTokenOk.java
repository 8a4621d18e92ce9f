package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * XML container object to store the result output of the USER_UPDATE_TOKEN API call.
 *
 */
@Root(name = "userUpdateTokenOk", strict = false)
@Namespace(reference = "https://www.datingservice.example")
public class XmlUserUpdateTokenOk {

    /**
     * All three attributes are required, so a reply missing any of them fails to deserialise
     * rather than yielding nulls.
     */
    @Attribute(name = "token", required = true)
    public String token;

    /**
     * tokenDuration is numeric and tokenExpTime is kept as a raw string. Any parsing of the expiry
     * time happens outside this class.
     */
    @Attribute(name = "tokenDuration", required = true)
    public Integer tokenDuration;

    @Attribute(name = "tokenExpTime", required = true)
    public String tokenExpTime;


    /**
     * Default constructor.
     */
    public XmlUserUpdateTokenOk() {

    }
}
