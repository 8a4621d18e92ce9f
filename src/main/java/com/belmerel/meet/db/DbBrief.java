/*
 * Maps one row of the SQLite table "briefs" through ActiveAndroid: four required modification
 * times for a userId plus four mark flags. Each constant is the column name of the field it
 * annotates, so annotations and query text share one spelling.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "briefs")
public class DbBrief extends Model {

    public static final String USER_ID = "userId";
    public static final String USER_MODS_TIME = "userModTime";
    public static final String MATCH_MODS_TIME = "matchModTime";
    public static final String MATCH_REQ_MODS_TIME = "matchReqModTime";
    public static final String QUIZ_MODS_TIME = "quizModTime";
    public static final String MARK_REQUESTS = "markRequests";
    public static final String MARK_MATCHS = "markMatchs";
    public static final String MARK_MEETS = "markMeets";
    public static final String MARK_PROMOTIONS = "markPromotions";

    /**
     * The index speeds lookups by userId, but it is not unique, so no constraint here stops two
     * rows for one user.
     */
    @Column(name = USER_ID, index = true, notNull = true)
    public Long userId;
    @Column(name = USER_MODS_TIME, notNull = true)
    public Double userModTime;
    @Column(name = MATCH_MODS_TIME, notNull = true)
    public Double matchModTime;
    @Column(name = MATCH_REQ_MODS_TIME, notNull = true)
    public Double matchReqModTime;
    @Column(name = QUIZ_MODS_TIME, notNull = true)
    public Double quizModTime;
    /**
     * The mark flags have no notNull and no default, so an unset flag is null; unboxing it
     * directly throws NullPointerException.
     */
    @Column(name = MARK_REQUESTS)
    public Boolean markRequests;
    @Column(name = MARK_MATCHS)
    public Boolean markMatchs;
    @Column(name = MARK_MEETS)
    public Boolean markMeets;
    @Column(name = MARK_PROMOTIONS)
    public Boolean markPromotions;

}
