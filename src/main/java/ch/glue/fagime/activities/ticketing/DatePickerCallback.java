/*
 * Callback interface that receives the newly chosen date from a picker.
 */
package ch.glue.fagime.activities.ticketing;

import java.util.Date;

public interface DatePickerCallback {

    void onDateChanged(Date date);

}
