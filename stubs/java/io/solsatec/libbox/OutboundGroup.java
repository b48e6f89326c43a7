package io.solsatec.libbox;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a selector or urltest outbound of the config, with its members. */
public final class OutboundGroup {
    final String tag;
    final String type;
    String selected;
    final List<OutboundGroupItem> items = new ArrayList<>();

    OutboundGroup(String tag, String type, String selected) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
    }

    OutboundGroup copy() {
        OutboundGroup group = new OutboundGroup(tag, type, selected);
        for (OutboundGroupItem item : items) {
            group.items.add(item.copy());
        }
        return group;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public boolean getSelectable() {
        return "selector".equals(type);
    }

    public String getSelected() {
        return selected;
    }

    /**
     * Always false here, whereas the engine keeps an expand flag for each group.
     */
    public boolean isExpand() {
        return false;
    }

    public OutboundGroupItemIterator getItems() {
        return new OutboundGroupItemIterator(items);
    }
}
