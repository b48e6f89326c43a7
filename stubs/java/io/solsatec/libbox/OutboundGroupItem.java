package io.solsatec.libbox;

/** Stand-in for one member of an outbound group, with its last measured delays. */
public final class OutboundGroupItem {
    final String tag;
    final String type;
    int urlTestDelay;
    int urlTestTCPDelay;
    long urlTestTime;

    OutboundGroupItem(String tag, String type) {
        this.tag = tag;
        this.type = type;
    }

    OutboundGroupItem copy() {
        OutboundGroupItem item = new OutboundGroupItem(tag, type);
        item.urlTestDelay = urlTestDelay;
        item.urlTestTCPDelay = urlTestTCPDelay;
        item.urlTestTime = urlTestTime;
        return item;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public int getUrlTestDelay() {
        return urlTestDelay;
    }

    public int getUrlTestTCPDelay() {
        return urlTestTCPDelay;
    }

    public long getUrlTestTime() {
        return urlTestTime;
    }
}
