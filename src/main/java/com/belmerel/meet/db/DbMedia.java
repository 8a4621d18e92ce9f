/*
 * Maps one row of "medias" through ActiveAndroid: an Integer mediaId with a language code, title
 * and url. Each constant is the column name of its field.
 */
package com.belmerel.meet.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "medias")
public class DbMedia extends Model {

    public static final String MEDIA_ID = "mediaId";
    public static final String LANG_CODE = "langCode";
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String LANDSCAPE = "landscape";

    @Column(name = MEDIA_ID, notNull = true)
    public Integer mediaId;
    @Column(name = LANG_CODE, notNull = true)
    public String langCode;
    @Column(name = TITLE, notNull = true)
    public String title;
    @Column(name = URL, notNull = true)
    public String url;
    /**
     * landscape is the only nullable column, so it must be null-checked before unboxing.
     */
    @Column(name = LANDSCAPE, notNull = false)
    public Boolean landscape;

}
