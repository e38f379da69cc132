/*
 * A plain serializable holder for a news entry's numeric id, title and text, with a getter and
 * setter for each. Nothing checks or changes the values.
 */
package ch.glue.fagime.model;

import java.io.Serializable;

/**
 * A news entry: its id, title and HTML text.
 */
public class News implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Stays 0 until setId runs.
     */
    private int id;
    private String title;
    private String text;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
