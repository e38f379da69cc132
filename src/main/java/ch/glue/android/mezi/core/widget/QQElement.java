/*
 * Holds the texts and colors of one timetable row, which is serialized together with its
 * QuickQuery into the widget's stored file.
 */
package ch.glue.android.mezi.core.widget;

import java.io.Serializable;
import java.util.Date;

public class QQElement implements Serializable {

    /**
     * A fixed id keeps stored files readable across builds as long as field changes stay
     * compatible with Java serialization.
     */
    private static final long serialVersionUID = -5384157318980551621L;

    /**
     * Line label, drawn in the row's line column.
     */
    private String lText;
    /**
     * Destination text of the row.
     */
    private String mText;
    /**
     * Time text used for route-type rows.
     */
    private String rText;
    /**
     * Time text used for departure rows.
     */
    private String raText;
    /**
     * Delay labels; in route rows a null value hides the matching view.
     */
    private String delAbText;
    private String delayAnText;
    /**
     * Second text line, shown under the destination only in route rows.
     */
    private String m2Text;
    /**
     * ARGB colors that departure rows apply to the line text, line background and border.
     */
    private int ltfColor;
    private int ltbColor;
    private int ltborderColor;
    private Date queryTime;
    private boolean onTime;

    /**
     * All other fields start as null, 0 or false until they are set.
     */
    public QQElement(String lText, String mText, String rText) {
        this.lText = lText;
        this.mText = mText;
        this.rText = rText;
    }

    public String getDelayAnText() {
        return delayAnText;
    }

    public void setDelayAnText(String delayAnText) {
        this.delayAnText = delayAnText;
    }

    public String getDelAbText() {
        return delAbText;
    }

    public void setDelAbText(String delAbText) {
        this.delAbText = delAbText;
    }

    public String getlText() {
        return lText;
    }

    public void setlText(String lText) {
        this.lText = lText;
    }

    public String getmText() {
        return mText;
    }

    public void setmText(String mText) {
        this.mText = mText;
    }

    public String getM2Text() {
        return m2Text;
    }

    public void setM2Text(String m2Text) {
        this.m2Text = m2Text;
    }

    public String getrText() {
        return rText;
    }

    public void setrText(String rText) {
        this.rText = rText;
    }

    public String getRaText() {
        return raText;
    }

    public void setRaText(String raText) {
        this.raText = raText;
    }

    public int getLtfColor() {
        return ltfColor;
    }

    public void setLtfColor(int ltfColor) {
        this.ltfColor = ltfColor;
    }

    public int getLtbColor() {
        return ltbColor;
    }

    public void setLtbColor(int ltbColor) {
        this.ltbColor = ltbColor;
    }

    public boolean isOnTime() {
        return onTime;
    }

    public void setOnTime(boolean onTime) {
        this.onTime = onTime;
    }

    public Date getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(Date queryTime) {
        this.queryTime = queryTime;
    }

    public int getLtborderColor() {
        return ltborderColor;
    }

    public void setLtborderColor(int ltborderColor) {
        this.ltborderColor = ltborderColor;
    }
}
