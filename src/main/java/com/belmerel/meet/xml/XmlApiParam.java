/*
 * Base extended by the *Param classes, which inherit its four attributes, so each subclass element
 * also carries them. Each subclass declares its own root name, which is used in place of
 * "apiParamType".
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "apiParamType", strict = false)
public class XmlApiParam {
    @Attribute(name = "secureKey", required = true)
    public String secureKey;

    @Attribute(name = "clientApiVersion", required = true)
    public Double clientApiVersion;

    @Attribute(name = "accessKey", required = true)
    public String accessKey;

    /**
     * Optional, so it may be null after reading and is left out when written as null.
     */
    @Attribute(name = "myUserId", required = false)
    public Long myUserId;
}
