/*
 * Hosts one topic page whose index and class name travel in the fragment arguments. newInstance
 * builds them through getBundle, and setArgs reloads them into fields on create and on every
 * resume. The first resume posts a topic-child-ready event carrying the index and class name
 * through runFollow.
 */
package org.cydelin.main;

import android.os.Bundle;

import org.cydelin.cnote.MyConst;
import org.cydelin.mybase.MyBaseFragment;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxTools;

public class TopicPageChild extends MyBaseFragment  implements TopicAdapter.TabPageAdapterChild {
    private static final String ARG_TOPIC_INDEX = "argsTopicIndex";
    private static final String ARG_TOPIC_CLASS = "argsTopicClass";
    public String mArgsClassName;
    /**
     * Stays -1 until setArgs first runs; each later setArgs resets it from the arguments.
     */
    public int mArgsTopicIndex = -1;
    /**
     * Makes the ready event go out once per fragment instance.
     */
    private boolean mIsSentReadyEvent = false;

    public static TopicPageChild newInstance(int topicNbr, String topicClassName) {
        TopicPageChild fragment = new TopicPageChild();
        fragment.setArguments(fragment.getBundle(topicNbr, topicClassName));
        return fragment;
    }

    @Override
    public Bundle getBundle(int topicNbr, String topicClassName) {
        Bundle args = new Bundle();
        args.putInt(ARG_TOPIC_INDEX, topicNbr);
        args.putString(ARG_TOPIC_CLASS, topicClassName);
        return args;
    }

    public int getIndexNbr() { return mArgsTopicIndex; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so the fields are set for the rest of
        // creation.
        setArgs();
        AxDebug.info(this, " index=" + mArgsTopicIndex);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        setArgs();
        AxDebug.info(this, " index=" + mArgsTopicIndex + " " + mIsSentReadyEvent);
        super.onResume();
        if (!mIsSentReadyEvent) {
            mIsSentReadyEvent = true;
            AxTools.runFollow(new Runnable() {
                @Override
                public void run() {
                    AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(TopicPageChild.this,
                        mArgsTopicIndex, MyConst.AX_EVENT_TYPE_TOPIC_CHILD_READY, mArgsClassName));
                }
            });
        }
    }

    @Override
    public void setArgs(){
        // Expects arguments set through newInstance; getInt yields 0 when the index key is absent.
        final Bundle args = getArguments();
        mArgsTopicIndex = args.getInt(ARG_TOPIC_INDEX);
        mArgsClassName = args.getString(ARG_TOPIC_CLASS);
    }
}
