package com.evdelin.upnp.client;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class DidlContentList extends DIDLContent {
    /**
     * Records the interleaved order in which containers and items were added, so getObjects can
     * return them in that order.
     */
    protected final List<ContentRef> entries = new ArrayList<ContentRef>();

    @Override
    public DIDLContent addContainer(Container container) {
        // The index is the size of containers taken before super.addContainer(container) runs; getObjects reads containers at
        // that index.
        entries.add(ContentRef.forContainer(containers.size()));
        return super.addContainer(container);
    }

    @Override
    public DIDLContent addItem(Item item) {
        // Same as for containers, using the size of items.
        entries.add(ContentRef.forItem(items.size()));
        return super.addItem(item);
    }

    @Override
    public void replaceGenericContainerAndItems() {
        updateOrder();
        super.replaceGenericContainerAndItems();
        updateOrder();
    }

    public List<DIDLObject> getObjects() {
        updateOrder();
        List<DIDLObject> copyList = new ArrayList<DIDLObject>();
        for (ContentRef ref : entries) {
            if (ref.kind == ContentRef.containerKind) {
                // ref.index must still be in range for containers or items; if those lists shrank after adding,
                // get throws IndexOutOfBoundsException.
                copyList.add(containers.get(ref.index));
            } else {
                copyList.add(items.get(ref.index));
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
