/*
 * Simple XML mapping for the userLikeOk reply, with the target user and its like count before and
 * after.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLikeOk", strict = false)
@Namespace(reference = "https://www.chatapp.example")
public class XmlUserLikeOk {
    /**
     * Both counts are required, so a reply missing either one fails to read.
     */
    @Attribute(name = "currNumLikes", required = true)
    public Integer currNumLikes;
    @Attribute(name = "prevNumLikes", required = true)
    public Integer prevNumLikes;
    @Attribute(name = "targetUserId", required = true)
    public Long targetUserId;
}
