/*
 * Stand-in for the Samsung Pay SDK (com.samsung.android.sdk.samsungpay.v2, not served by the
 * registries here): a billing service. Samsung Pay is not supported on this host: the status is
 * "not supported", card lists and payment sheets fail.
 */
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

import java.util.ArrayList;
import java.util.List;

public class CustomSheet {

    private final List<SheetControl> controls = new ArrayList<>();

    public void addControl(SheetControl control) {
        controls.add(control);
    }

    public SheetControl getSheetControl(String controlId) {
        for (SheetControl control : controls) {
            if (control.getControlId().equals(controlId)) {
                return control;
            }
        }
        return null;
    }

    public void updateControl(SheetControl control) {
        for (int i = 0; i < controls.size(); i++) {
            if (controls.get(i).getControlId().equals(control.getControlId())) {
                controls.set(i, control);
            }
        }
    }
}
