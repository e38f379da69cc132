package ch.glue.fagime.model;

import java.io.Serializable;

/**
 * A segment attribute of a connection: a code (attr), an optional symbol and a text.
 */
public class Attribute implements Serializable {

    private static final long serialVersionUID = 0L;

    private String attr;
    private String sym;
    private String text;

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getSym() {
        return sym;
    }

    public void setSym(String sym) {
        this.sym = sym;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
