package com.evdelin.upnp.client;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DidlContentList extends DIDLContent {
    /**
     * Records the interleaved order in which containers and items were added, so getItems can
     * return them in that order.
     */
    protected final List<ContentRef> entries = new ArrayList<ContentRef>();

    @Override
    public DIDLContent a(Container container) {
        // The index is the size of b taken before super.a(container) runs; getItems reads b at
        // that index.
        entries.add(ContentRef.forContainer(b.size()));
        return super.a(container);
    }

    @Override
    public DIDLContent a(Item item) {
        // Same as for containers, using the size of c.
        entries.add(ContentRef.forItem(c.size()));
        return super.a(item);
    }

    @Override
    public void a() {
        updateOrder();
        super.a();
        updateOrder();
    }

    public List<DIDLObject> getItems() {
        updateOrder();
        List<DIDLObject> copyList = new ArrayList<DIDLObject>();
        for (ContentRef ref : entries) {
            if (ref.kind == ContentRef.containerKind) {
                // ref.index must still be in range for b or c; if those lists shrank after adding,
                // get throws IndexOutOfBoundsException.
                copyList.add(b.get(ref.index));
            } else {
                copyList.add(c.get(ref.index));
            }
        }
        return copyList;
    }

    private void updateOrder() {

    }

    static class ContentRef {
        static int containerKind = 0;
        static int itemKind = 1;
        final int kind;
        final int index;

        ContentRef(int kind, int index) {
            this.kind = kind;
            this.index = index;
        }

        static ContentRef forContainer(int index) {
            return new ContentRef(containerKind, index);
        }

        static ContentRef forItem(int index) {
            return new ContentRef(itemKind, index);
        }
    }

}
