/*
 * Declares getters and setters for a just-installed view flag and a calendar-list string.
 */
package org.cydelin.myclass;

public interface MyTopicPrefInterface {
    
    Boolean getViewJustInstall();

    void setViewJustInstall(Boolean viewJustInstall);

    String getViewCalendarList();

    void setViewCalendarList(String viewCalendarList);
}
