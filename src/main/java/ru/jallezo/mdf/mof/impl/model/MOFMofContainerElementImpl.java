/*
 * Base implementation of MofContainerElement that holds the element's mofContainer list and keeps
 * the container side in step. The list is injected under relation ID 990 through mdfSetValueByID,
 * and until then getMofContainer990 hands out a fresh wrapper bound to the relation descriptor.
 * When the list reports an added or removed container, elementAdded and elementRemoved call that
 * container's helper so it records or drops this element. Other collection IDs go to the
 * superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collections;
import java.util.List;

import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;

import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MOFMofContainerElementImpl extends MOFModelElementImpl implements MofContainerElement {
  public MOFMofContainerElementImpl(MDFOutermostPackageImpl repository) {
    super(repository);
  }

  /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
  protected MOFMofContainerElementImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
      super(repository, uuid, xmiid);
  }

  /**
   * Relation 990 stores the list, but every ID, 990 included, is then passed on to the superclass
   * as well.
   */
  public void mdfSetValueByID(final int relId, final Object collection) {
    switch (relId) {
      case 990: // MofContainer::mofContainer
        _mofContainer990 = (List) collection;
        break;
      default:
        break;
    }
    super.mdfSetValueByID(relId, collection);
  }

  private List _mofContainer990;

  private static final MDFRelationInfo mofContainer =
      new MDFRelationInfo("mofContainer990", null, 0, null, null, null, Collections.EMPTY_SET, Collections.EMPTY_SET) {
        public int getRelationId() {
          return 990;
        }
      };

  public List<MofContainer> getMofContainer() {
    return getMofContainer990();
  }
  /**
   * Not cached: each call made before injection builds a new wrapper.
   */
  public List<MofContainer> getMofContainer990() {
    checkExists();
    if (_mofContainer990 == null)
      return new MDFFeatureListWrapper(this, mofContainer);
    else
      return _mofContainer990;
  }

  public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
    switch (collectionId) {
      default:
        break;
    }
    super.canBeElementAdded(list, collectionId, newElement);
  }

  /**
   * The added element must implement MOFContainerImplHelper, or the cast throws
   * ClassCastException.
   */
  public void elementAdded(MDFListImpl list, int collectionId, int index, Object newElement) {
    switch (collectionId) {
      case 990: // MofContainer::mofContainer
        ((MOFContainerImplHelper)newElement).internalRefByMofContainedElement991(this);
        break;
      default:
        super.elementAdded(list, collectionId, index, newElement);
    }
  }

  public void elementRemoved(MDFListImpl list, int collectionId, int index, Object removedObject) {
    switch (collectionId) {
      case 990: // MofContainer::mofContainer
        ((MOFContainerImplHelper)removedObject).internalUnrefByMofContainedElement991(this);
        break;
      default:
        super.elementRemoved(list, collectionId, index, removedObject);
    }
  }
}
