/*
 * Simple XML mapping for the userLoginOk reply, with all five attributes required: the caller's
 * id, a new-user flag and a token with its lifetime.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLoginOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLoginOk {
    @Attribute(name = "isNewUser", required = true)
    public Boolean isNewUser;
    @Attribute(name = "myUserId", required = true)
    public Long myUserId;
    @Attribute(name = "token", required = true)
    public String token;
    /**
     * tokenDuration is a whole number and tokenExpTime is raw text; nothing here converts between
     * them.
     */
    @Attribute(name = "tokenDuration", required = true)
    public Integer tokenDuration;
    @Attribute(name = "tokenExpTime", required = true)
    public String tokenExpTime;
}
