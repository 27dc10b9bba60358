/*
 * Feature list that binds itself to its owner's feature before any insertion, so a detached list
 * becomes the owner's value the first time an element is added through any add variant or
 * internalAdd.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Iterator;

@Deprecated
public class MDFFeatureListWrapper extends MDFFeatureListImpl {
	
    public MDFFeatureListWrapper(MDFObjectImpl featuredObject, MDFRelationInfo relationInfo) {
        super(featuredObject, relationInfo);
    }

    @Override
    public void internalAdd(Object o) {
        attachList();
        super.internalAdd(o);
    }

    @Override
    public boolean add(Object o) {
        attachList();
        return super.add(o);
    }

    @Override
    public boolean addAll(Collection c) {
        attachList();
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection c) {
        attachList();
        return super.addAll(index, c);
    }

    @Override
    public void add(int index, Object element) {
        attachList();
        super.add(index, element);
    }

    /**
     * Binds the list to the corresponding feature of the owner if it is
     * still detached.
     */
    @Override
    protected void attachList() {
        if (isDetached()) {
            // The list is stored as the owner's value by collection id before the detached flag is
            // cleared, so later adds skip the binding.
            _owner.mdfSetValueByID(getCollectionId(), this);
            setDetached(false);
        }
    }

      @Override
      public String toString() {
          // Elements are joined with commas and no brackets, using String.valueOf so null elements
          // print as null; an empty list gives an empty string.
          final StringBuffer buf = new StringBuffer();
          final Iterator<?> e = iterator();
          while (e.hasNext()) {
              buf.append(String.valueOf(e.next()));
              if(e.hasNext())
                  buf.append(",");
          }
          return buf.toString();
      }

}
