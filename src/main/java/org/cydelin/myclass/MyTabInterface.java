package org.cydelin.myclass;

/**
 * Lets callers read a tab's topic preferences and its index number.
 */
public interface MyTabInterface {

    /**
     * Return the topicPref for this Tab
     * @return
     */
    public MyTopicPrefInterface getTopicPref();

    /**
     * Get the index for tab nbr
     *
     * @return
     */
    public int getIndexNbr();
}
