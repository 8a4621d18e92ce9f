/*
 * Empty userLogoutOk reply; only the element itself matters, and any attributes are ignored.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLogoutOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLogoutOk {
}
