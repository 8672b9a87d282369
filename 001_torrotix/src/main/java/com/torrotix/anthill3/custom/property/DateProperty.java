package com.torrotix.anthill3.custom.property;

import java.util.Date;

/**
 * Date is mutable, so the value is cloned on the way in and on the way out, and no caller ever
 * holds the stored instance.
 */
public class DateProperty extends SimpleProperty<Date, Date> {
    private static final long serialVersionUID = 1L;

    public DateProperty(String name) {
        super(name);
    }

    public Date get() {
        Date date = super.value();
        return date == null ? null : (Date) date.clone();
    }

    /**
     * Set the value and return true if it was different
     */
    public boolean set(Object newValue){
        // newValue must be a Date or null. Any other type throws ClassCastException.
        Date actualNewValue = newValue == null ? null : (Date)((Date)newValue).clone();
        return super.value(actualNewValue);
    }
}
