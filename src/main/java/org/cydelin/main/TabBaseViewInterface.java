/*
 * Contract for a tab that supplies a fresh TopicAdapter.
 */
package org.cydelin.main;

public interface TabBaseViewInterface {

    public abstract TopicAdapter getTopicAdapterNewInstance();

}
