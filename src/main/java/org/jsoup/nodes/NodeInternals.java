package org.jsoup.nodes;

import org.jsoup.helper.Validate;
import org.jsoup.internal.LineMap;

/**
 * Internal API for tracking the source ranges of nodes and attributes.
 */
public final class NodeInternals {
    /**
     * Only static helpers; never instantiated.
     */
    private NodeInternals() {}

    /** Node's start location within a source. */
    public static void sourceRange(Node node, LineMap sourceLines, int startPos, int trackedIx) {
        Validate.notNull(node);
        Range range = node.range();
        range.setStart(sourceLines, startPos, trackedIx);
    }

    /** Element's end location within a source. */
    public static void endSourceRange(Element element, LineMap sourceLines, int endPos, int trackedIx) {
        Validate.notNull(element);
        Range range = element.range();
        range.setEnd(sourceLines, endPos, trackedIx);
    }

    /** An attribute's complete source range within a source. Does nothing if the attribute is not present or the range is not tracked. */
    public static void attributeRange(Attributes attributes, String attrKey, Range.AttributeRange range) {
        Validate.notNull(attributes);
        Validate.notNull(attrKey);
        Validate.notNull(range);
        int ix = attributes.indexOfKey(attrKey);
        // A key not in the attributes is silently ignored, so no range is recorded for it.
        if (ix == -1) {
            return;
        }
        // Untracked ranges are skipped, so only tracked ranges are added.
        if (range.isTracked())
            attributes.getRanges().addRange(ix, range);
    }

    /** Set an attribute's start and end source range positions. */
    public static void attributeRange(Attributes attributes, String attrKey, LineMap sourceLines, int keyStartPos, int keyEndPos, int valEndPos, int trackedIx) {
        Validate.notNull(attributes);
        Validate.notNull(attrKey);
        int ix = attributes.indexOfKey(attrKey);
        // The range is stored at the key's current index, so it follows that attribute's position;
        // an absent key is ignored.
        if (ix != -1)
            attributes.getRanges().setRange(ix, sourceLines, keyStartPos, keyEndPos, valEndPos, trackedIx);
    }
}
