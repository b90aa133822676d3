package org.cydelin.share;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide event bus. Handlers are registered under an int key (a new registration under a key
 * replaces the old one). sendEvent hands the event, on the calling thread, to every handler whose
 * axGetSupportedTypes() has a bit of the event's type (MyConst AX_EVENT_TYPE_* are bit flags),
 * first-registered handlers before the others.
 */
public class AxEvents {
    public interface AxEventHandler {
        /**
         * The bit mask of the event types this handler takes.
         */
        long axGetSupportedTypes();

        void axHandleEvent(AxEventInfo eventInfo);

        void axEventsChanged();
    }

    public static class AxEventInfo {
        private final Object mSender;
        public long eventType;
        public int indexNbr;
        /**
         * Set to indexNbr by the constructors.
         */
        public int intTag;
        public String strTag;
        public Object objTag;

        public AxEventInfo(final Object sender, final int indexNbr, final long eventType) {
            this(sender, indexNbr, eventType, null);
        }

        public AxEventInfo(final Object sender, final int indexNbr, final long eventType, final String strTag) {
            this.mSender = sender;
            this.indexNbr = indexNbr;
            this.intTag = indexNbr;
            this.eventType = eventType;
            this.strTag = strTag;
        }
    }

    private static AxEvents sInstance;

    private final LinkedHashMap<Integer, AxEventHandler> mHandlers = new LinkedHashMap<>();

    public static synchronized AxEvents getInstances() {
        if (sInstance == null) {
            sInstance = new AxEvents();
        }
        return sInstance;
    }

    public synchronized void registerEventHandler(final int key, final AxEventHandler handler) {
        mHandlers.remove(key);
        mHandlers.put(key, handler);
    }

    /**
     * Registers handler so that it gets each event before all the others.
     */
    public synchronized void registerFirstEventHandler(final int key, final AxEventHandler handler) {
        final LinkedHashMap<Integer, AxEventHandler> others = new LinkedHashMap<>(mHandlers);
        others.remove(key);
        mHandlers.clear();
        mHandlers.put(key, handler);
        mHandlers.putAll(others);
    }

    public synchronized void deregisterEventHandler(final int key) {
        mHandlers.remove(key);
    }

    public void sendEvent(final AxEventInfo eventInfo) {
        // A copy, so handlers may register or deregister while the event is delivered.
        final List<AxEventHandler> handlers;
        synchronized (this) {
            handlers = new ArrayList<>(mHandlers.values());
        }
        for (AxEventHandler handler : handlers) {
            if ((handler.axGetSupportedTypes() & eventInfo.eventType) != 0) {
                handler.axHandleEvent(eventInfo);
            }
        }
    }
}
