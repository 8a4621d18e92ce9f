/*
 * Reply element userGetOk, carrying every XmlUser attribute under its own root name.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userGetOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserGetOk extends XmlUser {
}
