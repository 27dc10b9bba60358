/*
 * Reads one artifact through the subclass's deserializeArtifact and registers it with the
 * in-memory model. The artifact is linked into its container, its lock flags are set from the lock
 * service, and it is added to its class's collection of all instances. The static helpers are
 * public so other code can run the same registration steps. They share state only through the
 * artifact's outermost package, which owns the containers, the reusable container types and the
 * branch names.
 */
package ru.jallezo.mdf.impl.modelcache.persistence;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.IMDFModelAccess;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IArtifactReader;

public abstract class AbstractArtifactReader implements IArtifactReader {
  @Override
  public MDFObject readArtifact(int xmiId) throws IOException {
    MDFObject artifact = deserializeArtifact(xmiId);
    // A null from the subclass is passed through unchanged, and no registration step runs.
    if (artifact == null) return null;

    handleContainer(artifact);
    handleFlags(artifact);
    addToAllOfType(artifact);

    return artifact;
  }

  @Override
  public void close() {
  }

  /**
   * @param xmiId the mapped hash of xmiid
   * @return the deserialized artifact from the actual persistence layer.
   */
  protected abstract MDFObject deserializeArtifact(int xmiId);

  /**
   * Parses the composed UUID from the artifact itself and passes uninitializedContainer as true,
   * so a non-root artifact whose container still lacks a type triggers loading of its root.
   */
  public static void handleContainer(MDFObject artifact) {
    final ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
    handleContainer(composedUUID, artifact, true);
  }

  /**
   * When uninitializedContainer is false, a non-root artifact in a container without a type is
   * linked anyway, and the type stays null with no error.
   */
  public static void handleContainer(ComposedUUID composedUUID, MDFObject artifact, boolean uninitializedContainer) {
    final String localContainerId = composedUUID.getContextUUID();
    IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage)artifact.mdfGetOutermostPackage();

    MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl)outermostPackage;
    MContainerInstance<?> container = outermostPackageImpl.getOrCreateMDFContainer(localContainerId);

    // Handle the container.

    if (composedUUID.isRoot()) {
      // The local reuse sequence is taken only from the root's UUID; contained elements leave it
      // untouched.
      container.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
    }

    container.mdfAddContainedElement(artifact);

    if (composedUUID.isRoot()) {
      container.mdfSetRoot(artifact);
    }

    artifact.mdfSetMDFContainer(container);

    //ContainerTypeId muss nur gesetzt werden, wenn dieser Container noch nicht gesetzt wurde
    //Dieser Fall tritt ein, wenn der Root noch nicht geladen wurde, aber bereits das erste
    //contained Element des Containers handlet wurde. Um in diesem Fall keine NullPointerException
    //zu bekommen wird in diesem Fall das Objekt von der root ausgehend nachgeladen.
    if (container.mdfGetContainerType() == null) {
      // For a root, the version ID keys a reusable container type. An existing one is reused;
      // otherwise one is created from the version, branch and revision and registered with the
      // package. This container is then added as an instance of that type.
      if (composedUUID.isRoot()) {
        final String versionID = composedUUID.getVersionID();

        MContainerType<?> dvcc = outermostPackage.getReusableContainerByUUID(versionID);
        if (dvcc == null) {
          dvcc = new MContainerTypeImpl<>(outermostPackage, versionID, composedUUID.getBranchUUID(), composedUUID.getRevision());
          outermostPackage.addReusableContainer(dvcc);
        }
        dvcc.mdfAddInstance(container);
      } else {
        if (uninitializedContainer) {
          // Loading the root is expected to give the container its type. If the type is still null
          // afterwards, reading fails with MDFRuntimeException.
          assureContainerRootLoaded(artifact); //assure that the root is loaded
          if(container.mdfGetContainerType() == null) {
            throw new MDFRuntimeException("ContainerType not found during read artifact of RandomAccessModelCache");
          }
        }
      }
    }

    // Runs for every artifact, root or not. It makes sure the branch UUID always has some name in
    // the package.
    assureBranchName(outermostPackage, composedUUID.getBranchUUID());
  }

  public static void addToAllOfType(MDFObject artifact) {
    // The cast assumes every class returned by mdfGetClass is an MDFClassImpl; any other class
    // type fails here with ClassCastException.
    @SuppressWarnings("unchecked")
    MDFClassImpl<? extends MDFObject> mdfClass = (MDFClassImpl<? extends MDFObject>)artifact.mdfGetClass();
    mdfClass.addToAllClass(artifact);
  }

  /**
   * An exclusive lock takes precedence, and the shared lock is checked only when no exclusive lock
   * exists. If neither lock exists, both flags are left as they are rather than reset to false.
   */
  public static void handleFlags(MDFObject artifact) {
    IMDFModelAccess<?, ?> db = artifact.mdfGetOutermostPackage().getDB();
    if (db.getLockInformationService().hasExclusiveLockByAnyUser(artifact.getXMIID())) {
      ((GMDObject)artifact).setLockStatus(true);
    } else if (db.getLockInformationService().hasSharedLockByAnyUser(artifact.getXMIID())) {
      ((GMDObject)artifact).setSharedLockStatus(true);
    }
  }

  /**
   * Climbs the containment chain one refImmediateComposite step at a time. Dynamic loading is
   * enabled only for the duration of each step by the try-with-resources block. The loop stops at
   * the first container root, or at null when an object has no composite.
   */
  private static void assureContainerRootLoaded(MDFObject mdfObject) {
    MDFObject currentObj = mdfObject;
    while (!currentObj.mdfIsMDFContainerRoot()) {
      try (MDFAutoCloseable autoCloseable = ((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).execWithDynamicLoadEnabled()) {
        currentObj = ((MDFObjectImpl)currentObj).refImmediateComposite();
      }
      if (currentObj == null) {
        break;//object was detached from containment tree -> return
      }
    }
  }

  private static void assureBranchName(IInternalMDFOutermostPackage mdfOutermostPackage, String branchUUID) {
    String branchName = mdfOutermostPackage.getBranchName(branchUUID);
    // "-" serves as the placeholder name, so later lookups for this branch return non-null.
    if (branchName == null) {
      ((MDFOutermostPackageImpl)mdfOutermostPackage).addBranchNameInternal(branchUUID, "-");
    }
  }
}
