/*
 * Maps the "briefGetOk" element: four modification times kept as raw strings, four optional mark
 * flags and a required user id. The times are not parsed here, so any format check falls to the
 * caller.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.quizdate.example")
@Root(name = "briefGetOk", strict = false)
public class XmlBriefGetOk {
    @Attribute(name = "quizModTime", required = true)
    public String quizModTime;

    @Attribute(name = "matchReqModTime", required = true)
    public String matchReqModTime;

    @Attribute(name = "matchModTime", required = true)
    public String matchModTime;

    @Attribute(name = "userModTime", required = true)
    public String userModTime;

    /**
     * The four mark flags are optional Booleans, so each is null when its attribute is absent, and
     * unboxing one then throws NullPointerException.
     */
    @Attribute(name = "markPromotions", required = false)
    public Boolean markPromotions;

    @Attribute(name = "markRequests", required = false)
    public Boolean markRequests;

    @Attribute(name = "markMatchs", required = false)
    public Boolean markMatchs;

    @Attribute(name = "markMeets", required = false)
    public Boolean markMeets;

    @Attribute(name = "userId", required = true)
    public Long userId;
}
