/*
 * Maps a quizGetParam request naming the host by a required hostUserId, the same attribute name
 * XmlQuizGetOk carries.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizGetParam", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizGetParam extends XmlApiParam {
    @Attribute(name = "hostUserId", required = true)
    public Long hostUserId;
}
