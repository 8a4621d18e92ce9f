/*
 * Maps the quizStatsOk reply with three required integers: quizId, totalUsers and correctUsers.
 */
package com.belmerel.meet.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "quizStatsOk", strict = false)
@Namespace(reference = "https://www.appvendor.example")
public class XmlQuizStatsOk {
    @Attribute(name = "quizId", required = true)
    public Integer quizId;

    /**
     * Both counts are boxed and required, so they are non-null after a successful read and can be
     * unboxed without a check.
     */
    @Attribute(name = "totalUsers", required = true)
    public Integer totalUsers;

    @Attribute(name = "correctUsers", required = true)
    public Integer correctUsers;
}
