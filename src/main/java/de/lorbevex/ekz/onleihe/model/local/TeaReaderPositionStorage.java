/*
 * Holds a reader position for JSON storage: a page number, which is -1 until set, plus location
 * strings.
 */
package de.lorbevex.ekz.onleihe.model.local;

import com.google.gson.annotations.Expose;

public class TeaReaderPositionStorage extends Jsonable {

    @Expose
    public int page = -1;
    @Expose
    public String type;
    @Expose
    public String url;
    @Expose
    public String href;
    @Expose
    public String idref;
    @Expose
    public String contentcfi;
}
