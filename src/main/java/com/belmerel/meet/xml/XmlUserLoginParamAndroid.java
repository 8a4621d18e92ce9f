/*
 * Simple XML mapping for the android child of userLoginParam, where clientVersion is required and
 * the device id is optional.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "android", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLoginParamAndroid {
    @Attribute(name = "androidDeviceId", required = false)
    public String androidDeviceId;
    @Attribute(name = "clientVersion", required = true)
    public String clientVersion;
}
