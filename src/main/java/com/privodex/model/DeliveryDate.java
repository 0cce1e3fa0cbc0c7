/*
 * Holds a delivery option as two strings, one for display and one with the complete date. The
 * constructor sets both, and the setters can change them later; nothing here parses or checks
 * either value.
 */
package com.privodex.model;

public class DeliveryDate {

    private String scheduleToShow;
    private String completeDate;

    public DeliveryDate(String scheduleToShow, String completeDate) {
        super();
        this.scheduleToShow = scheduleToShow;
        this.completeDate = completeDate;
    }

    public String getScheduleToShow() {
        return scheduleToShow;
    }

    public void setScheduleToShow(String scheduleToShow) {
        this.scheduleToShow = scheduleToShow;
    }

    public String getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(String completeDate) {
        this.completeDate = completeDate;
    }
}
