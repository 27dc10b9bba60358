package vellavex.mdf.modification;

import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.bridge.IMDFModelBridge;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;

import almeRel.LinkedObjectCollector;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Stellt statische Methoden bereit, um ein MDFFeatured auf Veränderlichkeit zu
 * prüfen.
 * 
 */
public class ModifiableUtils {

  /**
   * Filled lazily by loadModifiableCheckers and keyed by lower-cased metamodel name. The field is
   * assigned before filling starts.
   */
  private static Map<String, IModifiableChecker> modifiableCheckersByModel = null;
  /**
   * Cached OSGi service, set only once it was found.
   */
  private static IModifiableChecker defaultModifiableChecker = null;
  /**
   * Cached OSGi service, set only once it was found.
   */
  private static IDiagramModifyableChecker diagramModifiableChecker = null;
  /**
   * Serves both as the extension point id and as the required configuration element name.
   */
  private static final String MODIFIABLE_CHECKER_EXTENSION_POINT = "isModifyableChecker";
  /**
   * Constant definition for editable states. <br>
   * Only states needed to for editable Version are tested.
   */
  private static final Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED =
      Collections.unmodifiableSet(EnumSet.of(ModifiableState.CHECKED_OUT,
          ModifiableState.WRITE_ACCESS, ModifiableState.CHANGEABLE));

  /**
   * States needed for an editable version when delayed Checkout is on.
   */
  private static final Set<ModifiableState> DELAYED_CHECKOUT_WRITEABLE_STATES =
      Collections.unmodifiableSet(EnumSet.of(ModifiableState.WRITE_ACCESS,
          ModifiableState.CHANGEABLE));


  /**
   * States needed to determine that a certain object is editable Context.
   */
  private static final Set<ModifiableState> CONTEXT_WRITEABLE_STATES =
      Collections.unmodifiableSet(EnumSet.of(ModifiableState.WRITE_ACCESS,
          ModifiableState.CHANGEABLE));

  public static Set<ModifiableState> getModifiableState(RefObject refObject) {
    return getModifiableState(refObject, false);
  }

  public static Set<ModifiableState> getModifiableState(RefObject refObject,
      boolean forceIfIgnoreCheckInMode) {
    if (refObject == null) {
      return ModifiableState.EDITABLE_NOTHING;
    }

    // Ermittle die Veränderlichkeit für das übergebene Objekt.
    ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper((MDFObject) refObject);
    IMDFModelAccess modelAccess = wrapper.getOutermostPackage().getDB();
    if (modelAccess.isHistoricVersion()) {
      return ModifiableState.EDITABLE_NOTHING;
    }

    Set<ModifiableState> states = getModifiableState(wrapper);

    // falls im Ignore-Mode und nicht offline, gilt das Objekt als gelockt.
    if (!forceIfIgnoreCheckInMode
        && (((MDFOutermostPackageImpl) (wrapper.getOutermostPackage()))
            .isExecWithIgnoreCheckInStatesAndLocks()) && !modelAccess.isInOfflineMode()) {
      // In ignore-check-in mode and online, LOCKED is reported even when no lock is held, unless
      // forceIfIgnoreCheckInMode is set. The states are copied first because the computed set can
      // be the shared EDITABLE_NOTHING instance. The copy is wrapped unmodifiable.
      if (!states.contains(ModifiableState.LOCKED)) {
        Set<ModifiableState> newStates = new HashSet<ModifiableState>(states);
        newStates.add(ModifiableState.LOCKED);
        states = Collections.unmodifiableSet(newStates);
      }
    }


    return states;
  }

  /**
   * Returns the state for the given wrapper. <em>Checking of execWithCheckInMode doesn't happened
   * here!</em>
   */
  public static Set<ModifiableState> getModifiableState(ModifiableObjectWrapper wrapper) {
    if (wrapper == null) {
      return ModifiableState.EDITABLE_NOTHING;
    }
    Set<ModifiableState> modState = computeModifiableStates(wrapper);
    // Bei EDITABLE_NOTHING beenden, um nicht die States weiterklonen zu müssen.
    if (modState.equals(ModifiableState.EDITABLE_NOTHING)) {
      // This returns the shared EDITABLE_NOTHING instance itself, whereas the remaining paths
      // build a new set per call.
      return modState;
    }
    // States klonen
    MDFFeatured refObj = wrapper.getMdfFeatured();
    // Wenn es sich um ein MDFObject handelt, muss geschaut werden, ob das Attribut über eine
    // Ownership veränderlich ist. Nur, wenn genau dieses Attribut veränderlich ist, wird das fehlende
    // Element hinzugefügt.
    Set<ModifiableState> states = new HashSet<ModifiableState>();
    states.addAll(modState);
    // OWNERSHIP is decided here per attribute and overrides whatever the checker reported. It is
    // added if the attribute is changeable through ownership and removed otherwise. The attribute
    // name may be null when the whole object is meant. Wrappers that are not MDFObjects keep the
    // checker's value.
    if (refObj instanceof MDFObject) {
      String attributeName = wrapper.getAttributeName();
      if (((MDFObject) refObj).mdfArtifactIsChangeableBecauseOfOwnership(attributeName)) {
        states.add(ModifiableState.OWNERSHIP);
      } else {
        states.remove(ModifiableState.OWNERSHIP);
      }
    }
    return states;
  }

  /**
   * Returns the State for the given wrapper. <em>Checking of execWithCheckInMode doesn't happened
   * here!</em>
   */
  private static Set<ModifiableState> computeModifiableStates(ModifiableObjectWrapper modWrapper) {
    if (modWrapper == null) {
      return ModifiableState.EDITABLE_NOTHING;
    }
    // In einer historischen Version ist nichts veränderlich.
    MDFFeatured refObj = modWrapper.getMdfFeatured();
    // The DB may be null here; only a non-null DB marked historic blocks editing.
    if (refObj != null && refObj.mdfGetOutermostPackage().getDB() != null
        && refObj.mdfGetOutermostPackage().getDB().isHistoricVersion()) {
      return ModifiableState.EDITABLE_NOTHING;
    }

    // Wenn das Objekt entfernt wurde, dann kann es auch nicht mehr verändert werden.
    if ((refObj instanceof MDFObject) && ((MDFObject) refObj).refIsRemoved()) {
      return ModifiableState.EDITABLE_NOTHING;
    }

    String attributeName = modWrapper.getAttributeName();
    // es wurde ein Attribut angegeben
    if ((attributeName != null) && !attributeName.isEmpty() && (refObj instanceof MDFObject)) {
      // Attribut Typ abfragen
      MDFObject mdfObj = (MDFObject) refObj;
      boolean roleComposite = false;

      // A role counts as composite when its type, or the element type of a collection-valued
      // feature, is an MDFObject. Class.isAssignableFrom throws NullPointerException for a null
      // argument, so the feature must have a type.
      Class<?> cType = mdfObj.mdfGetFeatureType(attributeName);
      if (MDFObject.class.isAssignableFrom(cType)) {
        roleComposite = true;
      }
      if (Collection.class.isAssignableFrom(cType)) {
        Class<?> ce = mdfObj.mdfGetFeatureElementType(attributeName);
        if (MDFObject.class.isAssignableFrom(ce)) {
          roleComposite = true;
        }
      }

      boolean delayedCheckout = mdfObj.mdfGetOutermostPackage().isDelayedCheckout();
      // nur in diesen Fällen wird der Checker für das Attribut befragt
      AttributeKind attrKind = mdfObj.mdfGetAttributeKind(attributeName);
      // The checker is consulted only for these cases: non-finalizable attributes, configuration
      // attributes whose context attributes are changeable, checked-out objects, and version
      // attributes. With delayed checkout any version attribute qualifies; without it only
      // composite roles do. Every other attribute falls through to EDITABLE_NOTHING at the end.
      // Example: a version attribute of plain value type, on an object not checked out, without
      // delayed checkout, yields EDITABLE_NOTHING.
      if ((attrKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)
          || (attrKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE)
          || ((attrKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) && MDFObjectUtil
              .areContextAttributeChangeable(mdfObj, attributeName)) || mdfObj.mdfIsCheckedOut()
          || (delayedCheckout ? (attrKind == AttributeKindEnum.VERSION_ATTRIBUTE)
              : ((attrKind == AttributeKindEnum.VERSION_ATTRIBUTE) && roleComposite))) {
        IModifiableChecker checker = getModifyableChecker(refObj);

        if (checker != null) {
          return checker.getRefObjectModifiableState(mdfObj, attributeName);
        } else {
          // Without any checker every state is reported, so the attribute counts as modifiable;
          // only a warning is logged.
          Log.warning("Default Modifyable Checker was not avaiable.");
          return ModifiableState.ALL_AVAILABLE_STATES;
        }
      }
    } else if (refObj instanceof MDFObject) // ein Objekt wurde angegeben
    {
      MDFObject refObject = (MDFObject) refObj;
      // Pruefe ob das Objekt readonly ist
      if (refObject.mdfIsReadOnlyArtifact()) {
        return ModifiableState.EDITABLE_NOTHING;
      }
      // zuerst die Pruefung im Diagramm durchfuehren
      IDiagramModifyableChecker diagrammModifiableChecker = getDiagramModifiableChecker();

      // The diagram checker runs first and can only veto. If it reports EDITABLE_NOTHING the model
      // checker is skipped; any other diagram result is discarded and the model checker's answer
      // is returned.
      if (diagrammModifiableChecker != null) {
        // Wenn das Ergebnis schon EDITABLE_NOTHING liefert, brauche ich nichts weiter zu machen!
        Set<ModifiableState> graphState = diagrammModifiableChecker.getModifiableState(refObject);
        if (ModifiableState.EDITABLE_NOTHING.equals(graphState)) {
          return graphState;
        } else {
          IModifiableChecker checker = getModifyableChecker(refObj);
          if (checker != null) {

            return checker.getRefObjectModifiableState(refObject);
          } else {
            Log.warning("Default Modifyable Checker not avaiable.");
            return ModifiableState.ALL_AVAILABLE_STATES;
          }

        }
      } else {
        // Without a diagram checker every state is reported, even if a model checker exists.
        Log.warning("Diagram-ModifyableChecker is not avaiable in ModifiableUtils.");
        return ModifiableState.ALL_AVAILABLE_STATES;
      }

    } else if (refObj instanceof MDFClass) {
      IModifiableChecker checker = getModifyableChecker(refObj);

      if (checker != null) {
        // For classes the whole wrapper is passed, so the checker also sees the attribute name.
        return checker.getRefObjectModifiableState(modWrapper);
      } else {
        Log.warning("Default Modifyable Checker not avaiable.");
        return ModifiableState.ALL_AVAILABLE_STATES;
      }
    }

    // Reached for attributes the checker is not consulted for, and for featured objects that are
    // neither MDFObject nor MDFClass.
    return ModifiableState.EDITABLE_NOTHING;
  }

  /**
   * The service is cached only once found. While it is missing, every call queries the service
   * registry again. Without an activator, null is returned.
   */
  private static IDiagramModifyableChecker getDiagramModifiableChecker() {
    if (diagramModifiableChecker == null) {
      MDFActivator aBundle = MDFActivator.getDefault();
      if (aBundle != null) {
        BundleContext bundleContext = aBundle.getBundle().getBundleContext();
        @SuppressWarnings("unchecked")
        ServiceReference<IDiagramModifyableChecker> serviceReference =
            (ServiceReference<IDiagramModifyableChecker>) bundleContext
                .getServiceReference(IDiagramModifyableChecker.class.getName());
        if (serviceReference != null) {
          IDiagramModifyableChecker diagrammModifyableChecker =
              bundleContext.getService(serviceReference);
          if (diagrammModifyableChecker != null) {
            diagramModifiableChecker = diagrammModifyableChecker;
          }
        }
      }
    }
    return diagramModifiableChecker;
  }

  /**
   * <em>Checking of execWithCheckInMode doesn't happened here!</em> <br>
   * null can be passed as attributeName, if the entire object is meant.
   */
  public static Set<ModifiableState> getModifiableState(RefObject refObject, String attributeName) {
    return getModifiableState(new ModifiableObjectWrapper((MDFObject) refObject, attributeName));
  }

  /**
   * 
   * @param refFeatured refObject of the feature to be checked, must be non-null, otherwise a
   *        NullPointerException will be thrown
   * @return the IModifyableChecker object responsible for the given refFeatured object
   */
  public static IModifiableChecker getModifyableChecker(MDFFeatured refFeatured) {

    // Checkers are read from the extension registry on first use only. The lookup uses the
    // lower-cased model name, so matching ignores case. A model without its own checker gets the
    // default checker, which may be null.
    if (modifiableCheckersByModel == null) {
      loadModifiableCheckers();
    }
    String modelName = refFeatured.mdfGetOutermostPackage().mdfGetModelName();
    IModifiableChecker res = modifiableCheckersByModel.get(modelName.toLowerCase());
    if (res != null) {
      return res;
    }

    return getDefaultModifiableChecker();
  }

  /**
   * Loads the registered ModifyableCheckers.
   * 
   */
  private static void loadModifiableCheckers() {
    modifiableCheckersByModel = new HashMap<String, IModifiableChecker>();

    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint point =
        registry.getExtensionPoint("vellavex.mdf", MODIFIABLE_CHECKER_EXTENSION_POINT);
    IExtension[] extensions = point.getExtensions();
    for (IExtension extension : extensions) {
      IConfigurationElement[] elements = extension.getConfigurationElements();
      for (IConfigurationElement element : elements) {
        String metaModelName = element.getAttribute("metaModelName");
        // Configuration elements with any other name are ignored.
        if (MODIFIABLE_CHECKER_EXTENSION_POINT.equals(element.getName())) {
          try {
            IModifiableChecker action =
                (IModifiableChecker) element.createExecutableExtension("class");
            // A missing metaModelName makes toLowerCase throw inside the try, so it is logged like
            // a failed class creation. A later checker registered for the same name, in any case,
            // replaces the earlier one.
            modifiableCheckersByModel.put(metaModelName.toLowerCase(), action);
          } catch (Exception e) {
            // A failed checker is logged to the bundle log and to Log; that model then falls back
            // to the default checker.
            String message =
                Messages.getString("ModifyableChecker.error.modifyableCheckerError",
                    metaModelName);
            Status status =
                new Status(IStatus.ERROR, "vellavex.mdf", 0, message, e);
            MDFActivator.getDefault().getLog().log(status);
            Log.log(status);
          }
        }
      }
    }
  }

  /**
   * Returns a default Modifyable Checker.
   * 
   * @return IModifiableChecker
   */
  public static IModifiableChecker getDefaultModifiableChecker() {
    if (defaultModifiableChecker == null) {

      // Unlike the diagram checker lookup, this assumes MDFActivator.getDefault() is not null.
      BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
      @SuppressWarnings("unchecked")
      ServiceReference<IModifiableChecker> serviceReference =
          (ServiceReference<IModifiableChecker>) bundleContext.getServiceReference(IModifiableChecker.class
              .getName());
      if (serviceReference != null) {
        IModifiableChecker modyfiableChecker =
            bundleContext.getService(serviceReference);
        if (modyfiableChecker != null) {
          defaultModifiableChecker = modyfiableChecker;
        }
      }
    }
    return defaultModifiableChecker;
  }

  /**
   * Prüft, ob das übergebene MDFObject in einer zur Bearbeitung geeigneten Version vorliegt, wenn
   * es gelockt ist.
   */
  public static boolean isEditableVersionIfLocked(RefObject object) {
    ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper((MDFObject) object);
    return isEditableVersionIfLocked(wrapper);
  }

  /**
   * Prüft, ob das Wrapper MDFObject in einer zur Bearbeitung geeigneten Version vorliegt, wenn es
   * gelockt ist.
   */
  public static boolean isEditableVersionIfLocked(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);

    // With delayed checkout, CHECKED_OUT is not demanded, only WRITE_ACCESS and CHANGEABLE. The
    // wrapper must not be null even though getModifiableState accepts null.
    if (wrapper.getMdfFeatured() != null
        && wrapper.getOutermostPackage().isDelayedCheckout()) {

      return states.containsAll(DELAYED_CHECKOUT_WRITEABLE_STATES);
    }
    return states.containsAll(EDITABLE_VERSION_IF_LOCKED);
  }

  /**
   * Prüft, ob das übergebene MDFObject in einer zur Bearbeitung geeigneten Version vorliegt.
   */
  public static boolean isEditableVersion(RefObject object) {
    ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper((MDFObject) object);
    return isEditableVersion(wrapper);
  }


  /**
   * Just like isEditableVersion, just without the checks in DELAYED_LOCKING scenarios.
   */
  public static boolean isEditableVersionRaw(MDFObject object) {
    Set<ModifiableState> modifierStates =
        getModifiableState(new ModifiableObjectWrapper(object));
    // Bypasses the delayed-locking branch of isEditableVersion, including its test for locks held
    // by other users. Always demands the full EDITABLE_VERSION_IF_LOCKED set.
    if (modifierStates.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Prüft, ob das übergebene MDFObjekt in einer zur Bearbeitung geeigneten Version vorliegt.
   */
  public static boolean isEditableVersion(ModifiableObjectWrapper wrapper) {
    boolean edVersion = false;

    // Wenn kein MDFObject gesetzt ist, soll das gleich verworfen werden
    if (wrapper.getMdfFeatured() == null) {
      // A wrapper without a featured object is refused before any state is computed.
      return false;
    }

    Set<ModifiableState> states = getModifiableState(wrapper);
    IMDFModelAccess modelAccess = wrapper.getOutermostPackage().getDB();

    boolean delayedCheckOut = wrapper.getOutermostPackage().isDelayedCheckout();
    // Under delayed locking, online and not historic, a lock or shared lock held by another user
    // refuses at once. The own lock is not required, and with delayed checkout neither is
    // CHECKED_OUT. Otherwise the full EDITABLE_VERSION set must be present.
    if (MDFOutermostPackage.DELAYED_LOCKING && !modelAccess.isInOfflineMode()
        && !modelAccess.isHistoricVersion()) {

      MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
      if (mdfFeatured instanceof RefObject) {
        RefObject refObj = (RefObject) mdfFeatured;
        if (MDFObjectUtil.isLockedByOtherUser(refObj) || refObj.refIsSharedLockedByOtherUser()) {
          return false; // Object is locked or shared locked by another user
        }
      }

      if (delayedCheckOut) {
        edVersion = states.containsAll(ModifiableState.WRITEABLE);
      }
      else {
        edVersion = states.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
      }
    }
    // no DELAYED_LOCKING, offline or historic version
    else {
      edVersion = states.containsAll(ModifiableState.EDITABLE_VERSION);
    }
    return edVersion;
  }

  /**
   * Prüft, ob die "Content" eines MDFObjects bearbeitbar ist.
   */
  public static boolean isEditableContent(RefObject object) {
    return isEditableContent(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prüft, ob die "Content" eines MDFObjects bearbeitbar ist.
   */
  public static boolean isEditableContent(ModifiableObjectWrapper wrapper) {
    if (wrapper.getMdfFeatured() == null) {
      return false;
    }

    Set<ModifiableState> states = getModifiableState(wrapper);
    IMDFModelAccess modelAccess = wrapper.getOutermostPackage().getDB();
    boolean isEditContent = false;
    boolean delayedCheckOut = wrapper.getOutermostPackage().isDelayedCheckout();
    // Under delayed locking, online and not historic, a lock or shared lock held by another user
    // refuses at once.
    if (MDFOutermostPackage.DELAYED_LOCKING && !modelAccess.isInOfflineMode()
        && !modelAccess.isHistoricVersion()) {
      MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
      if ((mdfFeatured instanceof RefObject)
          && (MDFObjectUtil.isLockedByOtherUser((RefObject) mdfFeatured)
              || ((RefObject) mdfFeatured).refIsSharedLockedByOtherUser())) {
        return false; // object is locked or shared locked by another user
      }

      if (delayedCheckOut) {
        isEditContent = states.containsAll(ModifiableState.WRITEABLE);

      } else {
        isEditContent = states.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
      }
    } else {
      isEditContent = states.containsAll(ModifiableState.EDITABLE_CONTENT);
    }
    return isEditContent;
  }

  /**
   * Prüft, ob der Kontext des MDFObjects editierbar ist.
   */
  public static boolean isEditableContext(RefObject object) {
    ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper((MDFObject) object);
    return isEditableContext(wrapper);
  }

  /**
   * Prüft, ob der Kontext des MDFObjects editierbar ist.
   */
  public static boolean isEditableContext(ModifiableObjectWrapper wrapper) {
    // Wenn kein MDFObject gesetzt ist, soll das gleich verworfen werden
    if (wrapper.getMdfFeatured() == null) {
      return false;
    }
    Set<ModifiableState> states = getModifiableState(wrapper);
    IMDFModelAccess modelAccess = wrapper.getOutermostPackage().getDB();
    boolean isEditContext = false;

    // Same structure as isEditableVersion, but WRITEABLE alone suffices under delayed locking, and
    // EDITABLE_CONTEXT_OR_NON_FINALIZABLE otherwise.
    if (MDFOutermostPackage.DELAYED_LOCKING && !modelAccess.isInOfflineMode()
        && !modelAccess.isHistoricVersion()) {
      MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
      if (mdfFeatured instanceof RefObject) {
        RefObject refObj = (RefObject) mdfFeatured;
        if (MDFObjectUtil.isLockedByOtherUser(refObj) || refObj.refIsSharedLockedByOtherUser()) {
          return false; // Object is locked or shared locked by another user
        }
      }

      isEditContext = states.containsAll(ModifiableState.WRITEABLE);
    } else // no DELAYED_LOCKING, offline or historic version
    {
      isEditContext = states.containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
    }
    return isEditContext;
  }

  /**
   * Prüft, ob das übergebene MDFObject bearbeitbar ist, nachdem es gelockt ist.
   */
  public static boolean isEditableContextIfLocked(RefObject object) {
    ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper((MDFObject) object);
    return isEditableContextIfLocked(wrapper);
  }

  /**
   * Prüft, ob das übergebene MDFObject bearbeitbar ist, nachdem es gelockt ist.
   */
  public static boolean isEditableContextIfLocked(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);
    // Neither a lock nor a check-out is required here. Ignore-check-in mode has no effect because
    // the wrapper overload is used.
    return states.containsAll(CONTEXT_WRITEABLE_STATES);
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects LOCKED(LK) oder TREE_LOCKED(TLK)
   * enthält. False sonst.
   */
  public static boolean isLocked(RefObject object) {
    return isLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  public static boolean isLocked(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);

    if (states.contains(ModifiableState.LOCKED) || states.contains(ModifiableState.TREE_LOCKED)) {
      // MDFObject oder sein Vorgaenger LOCKED
      return true;
    }

    return false;
  }

  /**
   * Liefert <code>true</code>, wenn das RefObject gelockt ist <b>und</b> alle WRITEABLE States
   * vorliegen. False sonst.
   * 
   * @deprecated use #isEditableVersion
   */
  @Deprecated
  public static boolean isLockedAndAccessGranted(RefObject object) {
    return isLockedAndAccessGranted(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn das RefObject gelockt ist <b>und</b> alle WRITEABLE States
   * vorliegen. False sonst.
   */
  public static boolean isLockedAndAccessGranted(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);

    // isLocked computes the states again for the same wrapper.
    if (isLocked(wrapper) && states.containsAll(ModifiableState.WRITEABLE)) {
      return true;
    }
    return false;
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects CHECKED_OUT(CO) ist. False sonst.
   */
  public static boolean isCheckedOut(RefObject object) {
    return isCheckedOut(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn Delayed Checkout eingeschaltet ist oder der State des
   * RefObjects CHECKED_OUT(CO) ist. False sonst.
   */
  public static boolean isCheckedOutWithDelayedCheckout(RefObject object) {
    boolean forCheckIn = ((MDFObject) object).mdfGetOutermostPackage().isDelayedCheckout();
    // With delayed checkout this is true without looking at the object's states.
    return (forCheckIn ? true : isCheckedOut(object));
  }

  /**
   * Liefert <code>true</code>, wenn der State des Wrappers CHECKED_OUT(CO) ist. False sonst.
   */
  public static boolean isCheckedOut(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);
    return states.contains(ModifiableState.CHECKED_OUT);
  }

  /**
   * Liefert <code>true</code>, wenn alle WRITEABLE States vorliegen und das RefObject unter
   * Beruecksichtigung von Delayed Checkout ausgecheckt ist. False sonst.
   */
  public static boolean isCheckedOutAndAccessGrantedWithDelayedCheckout(RefObject object) {
    if (!isAccessGranted(object)) {
      return false;
    }
    // Access is tested first, so with delayed checkout the result equals isAccessGranted.
    return isCheckedOutWithDelayedCheckout(object);
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects CHECKED_OUT(CO) ist und alle
   * WRITEABLE States vorliegen. False sonst.
   */
  public static boolean isCheckedOutAndAccessGranted(RefObject object) {
    return isCheckedOutAndAccessGranted(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects CHECKED_OUT(CO) ist und alle
   * WRITEABLE States vorliegen. False sonst.
   */
  public static boolean isCheckedOutAndAccessGranted(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);
    if (states.contains(ModifiableState.CHECKED_OUT)
        && states.containsAll(ModifiableState.WRITEABLE)) {
      return true;
    }
    return false;
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects TREE_LOCKED(TLK) ist. False sonst.
   */
  public static boolean isTreeLocked(RefObject object) {
    return isTreeLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects TREE_LOCKED(TLK) ist. False sonst.
   */
  public static boolean isTreeLocked(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);
    return states.contains(ModifiableState.TREE_LOCKED);
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects SHARED_TREE_LOCKED oder
   * TREE_LOCKED(TLK) ist. False sonst.
   */
  public static boolean isSharedTreeLocked(RefObject object) {
    return isSharedTreeLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects SHARED_TREE_LOCKED oder
   * TREE_LOCKED(TLK) ist. False sonst.
   */
  public static boolean isSharedTreeLocked(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);

    if (states.contains(ModifiableState.SHARED_TREE_LOCKED)
        || states.contains(ModifiableState.TREE_LOCKED)) {
      return true;
    }
    return false;
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects SHARED_LOCKED(SLK) ist. False sonst.
   */
  public static boolean isSharedLocked(RefObject object) {
    return isSharedLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn der State des RefObjects SHARED_LOCKED(SLK) ist. False sonst.
   */
  public static boolean isSharedLocked(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);
    if (states.contains(ModifiableState.SHARED_LOCKED)) {
      // Object ist SLOCKED
      return true;
    }
    return false;
  }

  public static boolean isLockedOrSharedLocked(RefObject object) {
    return ((isLocked(object)) || (isSharedLocked(object)));
  }

  public static boolean isLockedOrSharedLocked(ModifiableObjectWrapper wrapper) {
    return ((isLocked(wrapper)) || (isSharedLocked(wrapper)));
  }

  /**
   * Liefert <code>true</code>, wenn alle WRITEABLE States vorliegen. False sonst.
   */
  public static boolean isAccessGranted(RefObject object) {
    return isAccessGranted(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Liefert <code>true</code>, wenn alle WRITEABLE States vorliegen. False sonst.
   */
  public static boolean isAccessGranted(ModifiableObjectWrapper wrapper) {
    Set<ModifiableState> states = getModifiableState(wrapper);
    // Pruefe auf "AccessGranted"
    if (states.containsAll(ModifiableState.WRITEABLE)) {
      return true;
    }
    return false;
  }

  /**
   * Prüft per State, ob das Attribut eines MDFObjects veränderbar ist.
   */
  public static boolean isAttributeChangeable(MDFObject object, String attributeName) {

    // Null or removed objects are refused before any state is computed.
    if ((object == null) || object.refIsRemoved()) {
      return false;
    }

    Set<ModifiableState> states = getModifiableState(object, attributeName);

    AttributeKind attrKind = object.mdfGetAttributeKind(attributeName);

    IMDFModelAccess modelAccess = object.mdfGetOutermostPackage().getDB();


    boolean roleComposite = false;

    if ((attributeName != null) && !attributeName.isEmpty()) {
      // Attribut Typ abfragen
      Class<?> cType = object.mdfGetFeatureType(attributeName);
      // Composite (oder TypeOf)
      if (MDFObject.class.isAssignableFrom(cType)) {
        roleComposite = true;
      }

      if (Collection.class.isAssignableFrom(cType)) {
        Class<?> ce = object.mdfGetFeatureElementType(attributeName);
        if (MDFObject.class.isAssignableFrom(ce)) {
          roleComposite = true;
        }
      }
    }

    if (MDFOutermostPackage.DELAYED_LOCKING && !modelAccess.isInOfflineMode()
        && !modelAccess.isHistoricVersion()) {


      // Under delayed locking, online and not historic, a lock or shared lock held by another user
      // refuses the attribute before its kind is looked at.
      if (MDFObjectUtil.isLockedByOtherUser(object) || object.refIsSharedLockedByOtherUser()) {
        return false; // object is locked or shared locked by another user

      }

      boolean attrAccessable = true;

      IModifiableChecker modifCheck = ModifiableUtils.getModifyableChecker(object);

      // das Metamodell muss das Bearbeiten des Attributes erlauben
      if (modifCheck != null) {
        // The metamodel check applies only under delayed locking. Without a checker the attribute
        // stays accessible; a read-only answer refuses it.
        attrAccessable = !modifCheck.isRefObjectReadOnlyByMetamodelFeature(object, attributeName);
      }
      if (!attrAccessable) {
        return false;
      }


      if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(attrKind)) {
        // A composite role that is not a TypeOf role needs only WRITEABLE. Other version
        // attributes additionally need the lock and CHECKED_OUT unless delayed checkout is on.
        return roleComposite && !MDFObjectUtil.isTypeOfRole(object, attributeName)

            ? states.containsAll(ModifiableState.WRITEABLE)
            // Wenn es sich um ein Version-Attribut handelt, welches nicht eine Rolle darstellt,
            // dann genügen bei Delayed Check-Out die WRITEABLE States.
            : (object.mdfGetOutermostPackage().isDelayedCheckout()
                ? states.containsAll(ModifiableState.WRITEABLE)

                : states.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED));

      } else if (AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.WRITEABLE);
      } else if (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.WRITEABLE);
      } else if (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.WRITEABLE);
      } else if (AttributeKindEnum.ELEMENT_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
      } else if (AttributeKindEnum.UUID_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
      } else if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
      } else {
        // Unknown attribute kinds, and a null kind, are never changeable.
        return false;
      }
    } else {
      // kein DELAYED_LOCKING, OFFLINE oder HISTORIC
      if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(attrKind)) {

        // Outside delayed locking, composite roles that are not TypeOf roles need the context set;
        // all other version attributes need the full EDITABLE_VERSION set.
        return roleComposite && !MDFObjectUtil.isTypeOfRole(object, attributeName)
            ? states.containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE)
            : states.containsAll(ModifiableState.EDITABLE_VERSION);

      } else if (AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
      } else if (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
      } else if (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
      } else if (AttributeKindEnum.ELEMENT_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_VERSION);
      } else if (AttributeKindEnum.UUID_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_VERSION);
      } else if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(attrKind)) {
        return states.containsAll(ModifiableState.EDITABLE_VERSION);
      } else {
        return false;
      }
    }
  }

  /**
   * Get needed modifiableStates for a given attributeName. This States will be merged with
   * modifiable States of the MDFObject. Additionally WRITE_ACCESS for the attribute.
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getModifiableStatesForAttribute(
      MDFObject object, String attributeName) {
    Map<ModifiableObjectWrapper, Set<ModifiableState>> resultModStates =
        new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();

    // Default requierd States.
    // Attribute works as ElementAttribute as Default
    Set<ModifiableState> reqStates = ModifiableState.EDITABLE_VERSION;
    // Unrecognised or null kinds keep EDITABLE_VERSION, the same as element attributes. The result
    // holds two keys: the object with the kind's states, and object plus attribute with
    // WRITE_ACCESS.
    AttributeKind attrKind = object.mdfGetAttributeKind(attributeName);

    // Fetch required States
    if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_VERSION;

    } else if (AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE;

    } else if (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE;

    } else if (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE;

    } else if (AttributeKindEnum.ELEMENT_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_VERSION;

    } else if (AttributeKindEnum.UUID_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_VERSION;

    } else if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(attrKind)) {
      reqStates = ModifiableState.EDITABLE_VERSION;

    }
    // States of object
    ModifiableStateUtil.mergeRequiredStatesForWrapper(resultModStates,
        new ModifiableObjectWrapper(object), reqStates);
    // Write Access for property
    ModifiableStateUtil.mergeRequiredStatesForWrapper(resultModStates, new ModifiableObjectWrapper(
        object, attributeName), EnumSet.of(ModifiableState.WRITE_ACCESS));
    return resultModStates;
  }

  public static boolean isAttributeChangeable(RefObject object, String attributeName) {
    if (object instanceof MDFObject) {
      return isAttributeChangeable((MDFObject) object, attributeName);
    }
    return false;
  }


  /**
   * Prüft per State, ob die Assoziation zwischen zwei MDFObjects verändert werden kann.
   */
  public static boolean isRelationChangeable(MDFObject sourceObj, String relationName,
      MDFObject targetObj) {
    return isRelationChangeable(sourceObj, relationName, targetObj, false);
  }

  /**
   * Prüft per State, ob die Assoziation zwischen zwei MDFObjects verändert werden kann.
   */
  public static boolean isRelationChangeable(MDFObject sourceObj, String relationName,
      MDFObject targetObj, boolean transactional) {

    if ((sourceObj != null) && !sourceObj.refIsRemoved()) {
      IMDFModelBridge modelBridge =
          (IMDFModelBridge) sourceObj.mdfGetOutermostPackage().getModelBridge();

      MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(sourceObj, targetObj);

      // The nearest common parent of both ends must be checked out; otherwise the relation is
      // refused before any state is computed.
      if (!commonParent.mdfIsCheckedOut()) {
        return false;
      }


      // The lock requirements are read once and used for both ends below.
      Set<Lock> locks = MDFAccessUtility.getLocksForObject(sourceObj, relationName);

      Set<ModifiableState> sourceStates =
          ModifiableUtils.getModifiableState(new ModifiableObjectWrapper(sourceObj));
      Set<ModifiableState> targetStates =
          ModifiableUtils.getModifiableState(new ModifiableObjectWrapper(targetObj));

      Set<ModifiableState> needed = ModifiableState.WRITEABLE;

      // Transactional changes demand WRITE_WITHOUT_CHANGEABLE on both ends instead of WRITEABLE.
      if (transactional) {
        needed = ModifiableState.WRITE_WITHOUT_CHANGEABLE;
      }

      if (!sourceStates.containsAll(needed) || !targetStates.containsAll(needed)) {
        return false;
      }

      MDFRelationInfo relInfo = sourceObj.mdfGetClass().mdfGetRelationInfo(relationName);

      boolean targetEndIsComposite = relInfo.isToTargetIsComposite();
      boolean targetEndIsTypeOf = relInfo.isToTargetIsTypeOf();
      // A composite or TypeOf target end requires the source to be checked out. Otherwise a
      // composite or TypeOf source end requires the target to be checked out. A relation with
      // neither adds no check-out requirement.
      if (targetEndIsComposite || targetEndIsTypeOf) {
        if (!sourceStates.contains(ModifiableState.CHECKED_OUT)) {
          return false;
        }
      } else {
        boolean sourceEndIsComposite = relInfo.isToSourceIsComposite();
        boolean sourceEndIsTypeOf = relInfo.isToSourceIsTypeOf();
        if (sourceEndIsComposite || sourceEndIsTypeOf) {
          if (!targetStates.contains(ModifiableState.CHECKED_OUT)) {
            return false;
          }
        }
      }

      IMDFModelAccess db = modelBridge.getGenericExtend().getDB();
      // With delayed locking, online and not historic, holding the required lock is not checked.
      // Only a lock or shared lock held by another user refuses the change. Otherwise each end
      // that needs a lock must already report LOCKED.
      if (MDFOutermostPackage.DELAYED_LOCKING && !db.isInOfflineMode()
          && !db.isHistoricVersion()) {
        if (locks.contains(Lock.SOURCE)
            && (MDFObjectUtil.isLockedByOtherUser(sourceObj) || sourceObj
                .refIsSharedLockedByOtherUser())) {
          return false; // object is locked or shared locked by another user

        }
        if (locks.contains(Lock.TARGET)
            && (MDFObjectUtil.isLockedByOtherUser(targetObj) || targetObj
                .refIsSharedLockedByOtherUser())) {
          return false; // object is locked or shared locked by another user

        }
      }
      else {
        if (locks.contains(Lock.SOURCE) && !sourceStates.contains(ModifiableState.LOCKED)) {
          return false;
        }
        if (locks.contains(Lock.TARGET) && !targetStates.contains(ModifiableState.LOCKED)) {
          return false;
        }

      }

    }
    return true;
  }

  /**
   * Prüft, ob die Composite-Assoziation eines MDFObjects bearbeitet werden darf. Dabei werden die
   * erforderlichen States geprüft, um zu ermitteln, ob die Veränderung erlaubt ist.
   */
  public static boolean isChildRelationChangeable(MDFObject sourceObj, String relationName,
      boolean allowShared, boolean forceIfInIgnoreCheckMode) {
    boolean isChangeable = false;

    if ((sourceObj != null) && !sourceObj.refIsRemoved()) {
      boolean childcomposite =
          sourceObj.mdfGetClass().mdfGetRelationInfo(relationName).isToSourceIsComposite();

      // A relation that is not composite at the source end logs a warning and yields false.
      if (!childcomposite) {
        Log.warning("{0} is no composite relation for {1}", relationName, ((MofClass) sourceObj
            .refMetaObject()).getName());
        return isChangeable;
      }
      // Check-out is the base condition, and lock states can only narrow it. If the relation needs
      // no source lock, or only a shared one while allowShared is false, check-out alone decides.
      isChangeable = sourceObj.mdfIsCheckedOut();

      Set<Lock> locks = MDFAccessUtility.getLocksForObject(sourceObj, relationName);

      if (locks.contains(Lock.SOURCE)) {
        // Without forceIfInIgnoreCheckMode, ignore-check-in mode reports LOCKED, which satisfies
        // this test.
        Set<ModifiableState> states =
            getModifiableState(sourceObj, forceIfInIgnoreCheckMode);

        isChangeable &= states.contains(ModifiableState.LOCKED);
      } else if (allowShared && locks.contains(Lock.SOURCE_SHARED)) {
        Set<ModifiableState> states =
            getModifiableState(sourceObj, forceIfInIgnoreCheckMode);

        // With allowShared, an exclusive lock also satisfies a shared-lock requirement.
        isChangeable &=
            states.contains(ModifiableState.SHARED_LOCKED)
                || states.contains(ModifiableState.LOCKED);
      }
    }

    return isChangeable;
  }

  /**
   * Prüft, ob die Composite-Assoziation eines MDFObjects bearbeitet werden darf. Mit allowShared
   * genügt ein SHARED_LOCKED, wo ein Shared Lock gefordert ist.
   */
  public static boolean isChildRelationChangeable(MDFObject sourceObj, String relationName,
      boolean allowShared) {
    return isChildRelationChangeable(sourceObj, relationName, allowShared, false);
  }

  /**
   * Prüft, ob die Composite-Assoziation eines MDFObjects bearbeitet werden darf. Dabei werden die
   * erforderlichen States geprüft, um zu ermitteln, ob die Veränderung erlaubt ist.
   */
  public static boolean isChildRelationChangeable(MDFObject sourceObj, String relationName) {
    return isChildRelationChangeable(sourceObj, relationName, false);
  }


  /**
   * Prüft, ob die Composite-Assoziation eines MDFObjects bearbeitet werden darf. Dabei werden die
   * erforderlichen States geprüft, um zu ermitteln, ob die Veränderung erlaubt ist.
   */
  public static boolean isChildRelationChangeable(RefObject sourceObj, String relationName) {
    if (sourceObj instanceof MDFObject) {
      return isChildRelationChangeable((MDFObject) sourceObj, relationName);
    }
    return false;

  }

  /**
   * Liefert alle fehlenden {@link ModifiableState} Elemente, im Vergleich zwischen den
   * geforderten States und den verfügbaren States des {@link ModifiableObjectWrapper}.
   */
  public static Set<ModifiableState> getMissingModifiableStates(
      ModifiableObjectWrapper objectWrapper, Set<ModifiableState> requiredState) {
    // The result holds the required states that are not currently reported; an empty result means
    // all are present.
    Set<ModifiableState> missingStates = new HashSet<ModifiableState>(requiredState);
    missingStates.removeAll(getModifiableState(objectWrapper));

    return missingStates;
  }

  /**
   * Checks for a list of modifiable states over a list of objects what missingModifiableStates
   * exists.
   * 
   * @param lockedStates
   *        Map of state requirements.
   * @return The states that are not set for the objects on whose behalf the set requirements is
   *         established.
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getMissingModifiableStatesForLock(
      Map<ModifiableObjectWrapper, Set<ModifiableState>> lockedStates) {
    Map<ModifiableObjectWrapper, Set<ModifiableState>> missingStatesForLock =
        new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();

    for (Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : lockedStates.entrySet()) {
      Set<ModifiableState> missingState = subtractCurrentStates(entry.getKey(), entry.getValue());
      // Wrappers with nothing missing are left out, so an empty map means every requirement is
      // met.
      if (!missingState.isEmpty()) {
        missingStatesForLock.put(entry.getKey(), missingState);
      }
    }

    return missingStatesForLock;
  }

  /**
   * Subtracts the current {@link ModifiableState}s of the wrapper from the wished states and
   * returns a new set with only missing elements.
   */
  private static Set<ModifiableState> subtractCurrentStates(ModifiableObjectWrapper objectWrapper,
      Set<ModifiableState> wishedState) {

    Set<ModifiableState> missingStatesForLock = new HashSet<ModifiableState>(wishedState);
    missingStatesForLock.removeAll(getModifiableState(objectWrapper));

    return missingStatesForLock;
  }

  /**
   * Liefert <code>true</code>, wenn das Objekt in der DB ausgecheckt ist, aber nicht mehr als
   * ausgecheckt gilt.
   */
  public static boolean isImplicitlyCheckedIn(RefObject object) {
    MDFObject mdfObject = (MDFObject) object;

    // True when the DB still records a check-out that MDFObjectUtil no longer treats as checked
    // out.
    boolean checkedIn = !MDFObjectUtil.isCheckedOut(mdfObject);
    boolean checkedOut = mdfObject.mdfIsCheckedOutInDB();

    if (checkedIn && checkedOut) {
      return true;
    }
    return false;
  }

  @Deprecated
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelation(
      MDFObject sourceObj, String relationName) {
    // Without a target, only the source entry is built.
    return getRequiredModifiableStatesForRelation(sourceObj, relationName, null);
  }

  /**
   * Berechnet die erforderlichen States für das Löschen der übergebenen Objekte, gruppiert nach
   * Kontext-ID.
   */
  public static Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> getRequiredModifiableStatesForDelete(
      Collection<MDFObject> objectsToLock) {

    Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> resultMap =
        new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>();
    // An empty input returns an empty map. Everything below relies on at least one object, because
    // the first element supplies the package and the context ID.
    if (objectsToLock.isEmpty()) {
      return resultMap;
    }

    // die zu löschenden Objekte
    final Set<MDFObject> objectsToDelete = new HashSet<MDFObject>();
    // Copying into a set drops duplicates; it also serves every "is itself deleted" test below.
    for (Iterator<MDFObject> it = objectsToLock.iterator(); it.hasNext();) {
      MDFObject next = it.next();
      objectsToDelete.add(next);
    }

    // die erforderlichen lock states
    final Set<MDFObject> locks = new HashSet<MDFObject>();
    // die erforderlichen shared lock states
    final Set<MDFObject> sharedLocks = new HashSet<MDFObject>();
    // die erforderlichen checked out states
    Set<MDFObject> checkOuts = new HashSet<MDFObject>();
    // die erforderlichen write access states
    Set<MDFObject> writeAccesses = new HashSet<MDFObject>();
    // die erforderlichen changeable states
    Set<MDFObject> changeables = new HashSet<MDFObject>();

    // The closure is collected with authority management disabled, on the outermost package of the
    // first object. The collector fills locks and sharedLocks, which is why they are final. Any
    // exception becomes a RuntimeException, so no partial requirements are returned.
    try {
      ((MDFOutermostPackageImpl) objectsToDelete.iterator().next().mdfGetOutermostPackage())
          .runAuthorityManagementDisabled(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
              LinkedObjectCollector.collectClosure(objectsToDelete, locks, sharedLocks);
              return null;
            }
          });
    } catch (Exception e) {
      throw new RuntimeException("Failed to fill elements to lock");
    }

    for (MDFObject object : objectsToDelete) {
      // der Container eines zu löschenden Objekts, das nicht selbst gelöscht wird
      MDFObject container = object.refImmediateComposite();
      // Only a container that is not deleted needs CHECKED_OUT, WRITE_ACCESS and CHANGEABLE. Only
      // then is WRITE_ACCESS and CHANGEABLE required on the deleted object itself. An object whose
      // container is also deleted adds neither here.
      if (container != null && !objectsToDelete.contains(container)) {
        checkOuts.add(container);
        writeAccesses.add(container);
        changeables.add(container);
        writeAccesses.add(object);
        changeables.add(object);
      }
      Map references = new HashMap();
      object.mdfGetReferences(references);
      IMDFMetaModelInfo metaModelInfo =
          object.mdfGetOutermostPackage().getBridge().getMetamodelDependantStorage();
      for (Object item : references.entrySet()) {
        Entry<?, ?> reference = (Entry<?, ?>) item;
        Object value = reference.getValue();
        if (value != null) {
          // Reference keys are shortened before the relation info is looked up by name.
          String relationName = MDFObjectUtil.shortenName((String) reference.getKey());
          MDFRelationInfo relInfo = object.mdfGetClass().mdfGetRelationInfo(relationName);
          // Whether check-in is needed is judged on the opposite end of the reference, not on this
          // object's end.
          boolean typeOfEndOrRequiresCheckin =
              metaModelInfo.isTypeOfEndOrRequiresCheckin(metaModelInfo.getOppositeRelationName(object,
                  relationName));
          boolean targetMultiple = relInfo.isToTargetMultiple();
          boolean sourceMultiple = relInfo.isToSourceMultiple();
          boolean sourceOrdered = relInfo.isToSourceIsOrdered();
          boolean sourceEndIsComposite = relInfo.isToSourceIsComposite();
          boolean targetEndIsComposite = relInfo.isToTargetIsComposite();
          for (RefObject referenced : collectReferencedObjects(value)) {
            // For a reference with no composite end, the nearest common parent of both ends must
            // be checked out unless that parent is deleted too.
            if (!targetEndIsComposite && !sourceEndIsComposite) {
              MDFObject commonParent =
                  MDFObjectUtil.findNearestCommonParent(object, (MDFObject) referenced);
              if (!objectsToDelete.contains(commonParent)) {
                checkOuts.add(commonParent);
              }
            }
            // The referenced object must also be checked out when four things hold: the relation
            // is many-valued toward the target, the source side is single-valued or ordered, the
            // opposite end is a TypeOf end or requires check-in, and the referenced object is not
            // deleted. Example: targetMultiple true with sourceMultiple false qualifies, while
            // targetMultiple false never does.
            if ((targetMultiple && !sourceMultiple
                || targetMultiple && sourceMultiple && sourceOrdered)
                && typeOfEndOrRequiresCheckin && !objectsToDelete.contains(referenced)) {
              checkOuts.add((MDFObject) referenced);
            }
          }
        }
      }
    }

    if (objectsToDelete.size() > 0) {
      // All requirements are filed under the context ID of whichever deleted object the set yields
      // first. Objects from other contexts end up under that same ID.
      String contextID =
          MDFContextUtil.getContextID((MDFBaseObject) objectsToDelete.iterator().next());
      ModifiableStateUtil.mergeRequiredStates(resultMap,
          MDFObjectUtil.extractRoots(objectsToDelete), ModifiableState.TREE_LOCKED, contextID);
      // Deleted objects are taken out of the lock sets only after the closure was collected. They
      // get no LOCKED or SHARED_LOCKED entry of their own; the roots of the deleted set get
      // TREE_LOCKED instead.
      locks.removeAll(objectsToDelete);
      sharedLocks.removeAll(objectsToDelete);
      ModifiableStateUtil.mergeRequiredStates(resultMap, locks, ModifiableState.LOCKED, contextID);
      ModifiableStateUtil.mergeRequiredStates(resultMap, sharedLocks,
          ModifiableState.SHARED_LOCKED, contextID);
      ModifiableStateUtil.mergeRequiredStates(resultMap, checkOuts, ModifiableState.CHECKED_OUT,
          contextID);
      ModifiableStateUtil.mergeRequiredStates(resultMap, writeAccesses,
          ModifiableState.WRITE_ACCESS, contextID);
      ModifiableStateUtil.mergeRequiredStates(resultMap, changeables, ModifiableState.CHANGEABLE,
          contextID);
    }
    return resultMap;
  }

  /**
   * Collects the objects referenced by a reference value, which is either a feature list or a
   * single object.
   */
  private static Collection<RefObject> collectReferencedObjects(Object value) {
    HashSet<RefObject> referencedObjects = new HashSet<RefObject>();
    // A feature list contributes all its elements and a single RefObject contributes itself; any
    // other value yields an empty collection.
    if (value instanceof MDFFeatureListImpl) {
      referencedObjects.addAll((MDFFeatureListImpl) value);
    } else if (value instanceof RefObject) {
      referencedObjects.add((RefObject) value);
    }
    return referencedObjects;
  }

  public static ModifiableObjectWrapper getModifiableWrapperFor(RefObject object) {
    return new ModifiableObjectWrapper((MDFObject) object);
  }

  /**
   * Berechnet die States, die das Objekt für das Ändern der angegebenen Relation benötigt.
   */
  private static Set<ModifiableState> getRequiredRelationStates(MDFObject obj, String relName) {
    MDFClass mdfClass = (MDFClass) obj.refGetClass();
    MDFRelationInfo relInfo = mdfClass.mdfGetRelationInfo(relName);
    boolean sourceEndIsComposite = relInfo.isToSourceIsComposite();

    Set<Lock> locks = MDFAccessUtility.getLocksForObject(obj, relName);
    // States needed by the source

    Set<ModifiableState> sourceStates = EnumSet.copyOf(ModifiableState.WRITEABLE);

    // EnumSet.copyOf returns a new set, so these additions leave the shared WRITEABLE constant
    // unchanged. An exclusive source lock takes precedence over a shared one.
    if (locks.contains(Lock.SOURCE)) {
      sourceStates.add(ModifiableState.LOCKED);
    } else if (locks.contains(Lock.SOURCE_SHARED)) {
      sourceStates.add(ModifiableState.SHARED_LOCKED);
    }

    // A composite source end also requires the object to be checked out.
    if (sourceEndIsComposite) {
      sourceStates.add(ModifiableState.CHECKED_OUT);
    }

    return sourceStates;
  }

  /**
   * Calculates the needed modifiableStates for a relation from the source object to objects of
   * the given target class.
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      MDFObject sourceObj, String relationName, Class<? extends MDFObject> targetClass) {
    return getRequiredModifiableStatesForRelations(sourceObj, relationName,
        MDFObjectUtil.getMDFClass(sourceObj.mdfGetOutermostPackage(), targetClass));
  }

  /**
   * Calculates the needed modifiableStates for a relation from the source object to objects of
   * the given target class.
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      MDFObject sourceObj, String relationName, MDFClass targetClass) {
    Map<ModifiableObjectWrapper, Set<ModifiableState>> result =
        new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    IMDFMetaModelInfo metaModelInfo =
        ((IMDFModelBridge) sourceObj.mdfGetOutermostPackage().getModelBridge())
            .getMetamodelDependantStorage();
    MDFRelationInfo relInfo = ((MDFClass) sourceObj.refGetClass()).mdfGetRelationInfo(relationName);
    Set<ModifiableState> sourceStates = getRequiredRelationStates(sourceObj, relationName);

    // For a composite source end the method returns inside this block, so the TypeOf handling
    // below is never reached. The source, source plus relation, target class with the opposite
    // relation, and the target class get their states here.
    if (relInfo.isToSourceIsComposite()) {
      ModifiableStateUtil.mergeRequiredStates(result, sourceObj, sourceStates);
      ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
          sourceObj, relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
      String oppositeRelationName =
          getShortOppositeRelationName(metaModelInfo, sourceObj, relationName);
      ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
          targetClass, oppositeRelationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
      ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
          targetClass), EnumSet.of(ModifiableState.WRITE_ACCESS));
      if (MDFObjectUtil.isReUsed(sourceObj)) {
        ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
            targetClass), EnumSet.of(ModifiableState.REUSABLE));
      }
      if (MDFObjectUtil.isReUsed(sourceObj)) {
        ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
            targetClass), EnumSet.of(ModifiableState.REUSABLE));
      }
      if (MDFObjectUtil.isReUsed(sourceObj)) {
        // the reuses of the source need the same states within their containers
        for (Object reUse : MDFObjectUtil.getReUsesOfObject(sourceObj, false)) {
          ModifiableStateUtil.mergeRequiredStates(result, MDFObjectUtil.findReuseInContainer(
              ((MDFObject) reUse).mdfGetMDFContainer(), sourceObj), sourceStates);
        }
        return result;
      }
      return result;
    }

    if (isTypeOfRelation(sourceObj, relationName)) {
      // The result is still empty at this point, so put adds the first entry.
      result.put(new ModifiableObjectWrapper(sourceObj, relationName),
          EnumSet.of(ModifiableState.WRITE_ACCESS));
      ModifiableStateUtil.mergeRequiredStatesForWrapper(result, getTypeOfRelationStates(sourceObj,
          relationName, targetClass));
    }
    ModifiableStateUtil.mergeRequiredStates(result, sourceObj, sourceStates);
    ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
        sourceObj, relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
    ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
        targetClass), EnumSet.of(ModifiableState.WRITE_ACCESS));
    return result;
  }

  /**
   * Calculates the needed modifiableStates on the source and on the target object of a relation.
   * 
   * @throws RuntimeException
   *         if sourceObj or targetObj is null
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      MDFObject sourceObj, String relationName, MDFObject targetObj) {
    Map<ModifiableObjectWrapper, Set<ModifiableState>> result =
        new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();

    if ((sourceObj == null) || (targetObj == null)) {
      throw new RuntimeException(
          "Source and Target should be set, otherwise there could no relation be created between them.");
    }

    // General setup information
    MDFClass mdfClass = (MDFClass) sourceObj.refGetClass();
    MDFRelationInfo relInfo = mdfClass.mdfGetRelationInfo(relationName);
    String oppositeRelationName = getOppositeRelationEndName(sourceObj, relationName);

    // === first step: get modifiableStates for the target object
    Set<ModifiableState> targetStates = getRequiredRelationStates(targetObj, oppositeRelationName);
    // The target is handled first using the opposite relation name, so its requirements are in the
    // result before the source states are merged.
    ModifiableStateUtil.mergeRequiredStates(result, targetObj, targetStates);

    // === second step: write access for source and target object for the relation
    ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(sourceObj,
        relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
    ModifiableStateUtil.mergeRequiredStatesForWrapper(result, new ModifiableObjectWrapper(
        targetObj, oppositeRelationName), EnumSet.of(ModifiableState.WRITE_ACCESS));

    // states needed for typeOf relations
    if (isTypeOfRelation(sourceObj, relationName)) {
      ModifiableStateUtil.mergeRequiredStatesForWrapper(result, getTypeOfRelationStates(sourceObj,
          relationName, targetObj));
    }


    boolean sourceEndIsComposite = relInfo.isToSourceIsComposite();
    boolean targetEndIsComposite = relInfo.isToTargetIsComposite();

    Set<ModifiableState> sourceStates = getRequiredRelationStates(sourceObj, relationName);
    ModifiableStateUtil.mergeRequiredStates(result, sourceObj, sourceStates);


    // Relationen an composite ends for source and target object
    if (sourceEndIsComposite || targetEndIsComposite) {
      MDFObject compositeObject = sourceObj;
      MDFObject associatedObject = targetObj;
      // When both ends are composite, the target is treated as the composite and the source as the
      // associated object.
      if (targetEndIsComposite) {
        compositeObject = targetObj;
        associatedObject = sourceObj;
      }
      // Reads back the requirement gathered so far for the composite end. Its reuses then receive
      // everything merged for it, not just the states from getRequiredRelationStates. When the
      // target is the composite, this includes the target states merged in the first step.
      sourceStates = result.get(new ModifiableObjectWrapper(compositeObject));

      // For a reused composite, the associated object needs REUSABLE and every reuse of the
      // composite gets the composite's states.
      if (MDFObjectUtil.isReUsed(compositeObject)) {
        // the reuses of the composite need the same states as the composite
        ModifiableStateUtil.mergeRequiredStates(result, associatedObject,
            EnumSet.of(ModifiableState.REUSABLE));

        for (Object reUseOfComposite : MDFObjectUtil.getReUsesOfObject(compositeObject, false)) {
          ModifiableStateUtil.mergeRequiredStates(result, (MDFObject) reUseOfComposite,
              sourceStates);
        }

        return result;
      } else {
        return result;
      }
    } // end composite elements
    // other relations
    else {


      // Both are reused
      if (MDFObjectUtil.isReUsed(sourceObj) && MDFObjectUtil.isReUsed(targetObj)) {
        // Check if source and target have common parent (containment)
        MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(sourceObj, targetObj);
        // check if the common parent is reused
        if (MDFObjectUtil.isReUsed(commonParent)) {
          // For each reuse of the common parent add the reuses of source and target in its
          // container with the states of source and target.
          sourceStates = result.get(new ModifiableObjectWrapper(sourceObj));
          targetStates = result.get(new ModifiableObjectWrapper(targetObj));
          for (MDFObject reUseOfCommonParent : MDFObjectUtil.<MDFObject>getReUsesOfObject(commonParent)) {
            ModifiableStateUtil.mergeRequiredStates(result, MDFObjectUtil.findReuseInContainer(
                reUseOfCommonParent.mdfGetMDFContainer(), sourceObj), sourceStates);
            ModifiableStateUtil.mergeRequiredStates(result, MDFObjectUtil.findReuseInContainer(
                reUseOfCommonParent.mdfGetMDFContainer(), targetObj), targetStates);
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
    } // end other relations
    return result;
  }

  /**
   * Returns the short name of the opposite end of the given relation.
   */
  private static String getOppositeRelationEndName(MDFFeatured mdfFeatured, String relationName) {
    IMDFMetaModelInfo metaModelInfo =
        ((IMDFModelBridge) mdfFeatured.mdfGetOutermostPackage().getModelBridge())
            .getMetamodelDependantStorage();
    return getShortOppositeRelationName(metaModelInfo, mdfFeatured, relationName);
  }

  private static String getShortOppositeRelationName(IMDFMetaModelInfo metaModelInfo,
      MDFFeatured mdfFeatured, String relationName) {
    String oppositeRelation =
        metaModelInfo.getOppositeRelationName(((MofClass) mdfFeatured.refMetaObject()), relationName);
    if (oppositeRelation != null) {
      // Keeps only the part after the last dot, so "a.b.role" becomes "role". A name without a dot
      // is returned unchanged, and null stays null.
      int lastIndex = oppositeRelation.lastIndexOf(".");
      if (lastIndex >= 0) {
        String result =
            oppositeRelation.substring(oppositeRelation.lastIndexOf(".") + 1, oppositeRelation
                .length());
        return result;
      } else {
        return oppositeRelation;
      }
    }
    return null;
  }

  private static boolean isTypeOfRelation(MDFFeatured mdfFeatured, String relationName) {
    MDFClass myClass = null;
    if (mdfFeatured instanceof MDFObject) {
      myClass = (MDFClass) ((MDFObject) mdfFeatured).refGetClass();
    } else if (mdfFeatured instanceof MDFClass) {
      myClass = (MDFClass) mdfFeatured;
    }

    if (myClass != null) {

      MDFRelationInfo relInfo = myClass.mdfGetRelationInfo(relationName);
      boolean targetEndIsTypeOf = relInfo.isToTargetIsTypeOf();
      boolean sourceEndIsTypeOf = relInfo.isToSourceIsTypeOf();

      // Either end being TypeOf counts. A featured object that is neither MDFObject nor MDFClass
      // is never a TypeOf relation.
      if (targetEndIsTypeOf || sourceEndIsTypeOf) {
        return true;
      }
    }
    return false;
  }

  /**
   * States for a TypeOf relation: the composite end needs EDITABLE_VERSION, the type end needs
   * WRITEABLE plus lock states depending on whether it is a checked out complex type.
   */
  private static Map<ModifiableObjectWrapper, Set<ModifiableState>> getTypeOfRelationStates(
      MDFFeatured relatedFeature, String relationName, MDFFeatured opposite) {
    MDFClass myClass = null;
    Map<ModifiableObjectWrapper, Set<ModifiableState>> resMap =
        new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    if (relatedFeature instanceof MDFObject) {
      myClass = (MDFClass) ((MDFObject) relatedFeature).refGetClass();
    } else if (relatedFeature instanceof MDFClass) {
      myClass = (MDFClass) relatedFeature;
    }
    // otherwise we'll have null pointer Exception
    if (myClass != null) {

      MDFRelationInfo relInfo = myClass.mdfGetRelationInfo(relationName);
      boolean targetEndIsTypeOf = relInfo.isToTargetIsTypeOf();
      boolean sourceEndIsTypeOf = relInfo.isToSourceIsTypeOf();

      if (targetEndIsTypeOf || sourceEndIsTypeOf) {
        Set<ModifiableState> compositeStates = EnumSet.copyOf(ModifiableState.EDITABLE_VERSION);
        Set<ModifiableState> typeStates = EnumSet.copyOf(ModifiableState.WRITEABLE);
        MDFFeatured compositeFeature = relatedFeature;
        MDFFeatured typeFeature = opposite;
        // If the target end is TypeOf, the related feature is the type and the opposite is the
        // composite. When both ends are TypeOf, this assignment wins.
        if (targetEndIsTypeOf) {
          compositeFeature = opposite;
          typeFeature = relatedFeature;
        }
        // A complex type given as an object needs LOCKED and CHECKED_OUT if it is checked out,
        // otherwise SHARED_LOCKED. A complex type given as a class gets only WRITEABLE. A
        // non-complex type always gets SHARED_LOCKED.
        if (MDFObjectUtil.isComplexType((MofClass) typeFeature.refMetaObject())) {
          if (typeFeature instanceof MDFObject) {
            if (((MDFObject) typeFeature).isCheckedout()) {
              typeStates.add(ModifiableState.LOCKED);
              typeStates.add(ModifiableState.CHECKED_OUT);
            } else {
              typeStates.add(ModifiableState.SHARED_LOCKED);
            }
          }
        }
        else {
          typeStates.add(ModifiableState.SHARED_LOCKED);
        }
        if (compositeFeature instanceof MDFObject) {
          resMap.put(new ModifiableObjectWrapper((MDFObject) compositeFeature), compositeStates);
        } else {
          resMap.put(new ModifiableObjectWrapper((MDFClass) compositeFeature), compositeStates);
        }
        if (typeFeature instanceof MDFObject) {
          resMap.put(new ModifiableObjectWrapper((MDFObject) typeFeature), typeStates);
        } else {
          resMap.put(new ModifiableObjectWrapper((MDFClass) typeFeature), typeStates);
        }
      }

    }
    return resMap;
  }

  /**
   * Berechnet die erforderlichen States für Quelle und Ziel einer Relation.
   */
  @Deprecated
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelation(
      MDFObject sourceObj, String relationName, MDFObject targetObj) {
    Map<ModifiableObjectWrapper, Set<ModifiableState>> sourceRelationNamesIncludingTarget =
        new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();

    MDFClass mdfClass = sourceObj.mdfGetClass();
    MDFRelationInfo relInfo = mdfClass.mdfGetRelationInfo(relationName);
    boolean targetEndIsComposite = relInfo.isToTargetIsComposite();
    boolean targetEndIsTypeOf = relInfo.isToTargetIsTypeOf();

    Set<Lock> locks = MDFAccessUtility.getLocksForObject(sourceObj, relationName);
    // States needed by the source

    Set<ModifiableState> sourceStates = EnumSet.copyOf(ModifiableState.WRITEABLE);

    if (locks.contains(Lock.SOURCE)) {
      sourceStates.add(ModifiableState.LOCKED);
    } else if (locks.contains(Lock.SOURCE_SHARED)) {
      sourceStates.add(ModifiableState.SHARED_LOCKED);
    }

    // In this variant the source needs CHECKED_OUT when the target end is composite or TypeOf,
    // whereas getRequiredRelationStates looks at the source end.
    if (targetEndIsComposite || targetEndIsTypeOf) {
      sourceStates.add(ModifiableState.CHECKED_OUT);
    }

    sourceRelationNamesIncludingTarget.put(new ModifiableObjectWrapper(sourceObj), sourceStates);

    if (targetObj != null) {
      // der gemeinsame Vorgaenger muss ausgecheckt sein
      ModifiableStateUtil.mergeRequiredStates(sourceRelationNamesIncludingTarget,
          MDFObjectUtil.findNearestCommonParent(sourceObj, targetObj),
          Collections.singletonList(ModifiableState.CHECKED_OUT));
      boolean sourceEndIsComposite = relInfo.isToSourceIsComposite();
      boolean sourceEndIsTypeOf = relInfo.isToSourceIsTypeOf();

      // Lock States des Ziels
      if (locks.contains(Lock.TARGET)) {
        sourceRelationNamesIncludingTarget.put(new ModifiableObjectWrapper(targetObj),
            ModifiableState.LOCKED_ONLY);
      } else if (locks.contains(Lock.TARGET_SHARED)) {
        sourceRelationNamesIncludingTarget.put(new ModifiableObjectWrapper(targetObj),
            ModifiableState.SHARED_LOCKED_ONLY);
      }

      EnumSet<ModifiableState> targetStates = EnumSet.copyOf(ModifiableState.WRITEABLE);

      if (locks.contains(Lock.TARGET)) {
        targetStates.add(ModifiableState.LOCKED);
      } else if (locks.contains(Lock.TARGET_SHARED)) {
        targetStates.add(ModifiableState.SHARED_LOCKED);
      }

      if (sourceEndIsComposite || sourceEndIsTypeOf) {
        targetStates.add(ModifiableState.CHECKED_OUT);
      }

      sourceRelationNamesIncludingTarget.put(new ModifiableObjectWrapper(targetObj), targetStates);
    }

    return sourceRelationNamesIncludingTarget;
  }

  public static boolean areArtefactAndReusesWriteable(MDFObject artifact) {
    return areArtefactAndReusesWriteable(artifact, true);
  }

  /**
   * Liefert <code>true</code>, wenn jede Wiederverwendung des Artefakts Schreibzugriff hat.
   */
  public static boolean areArtefactAndReusesWriteable(MDFObject artifact, boolean includeAll) {

    // every reuse must have write access
    for (Object element : MDFObjectUtil.getReUsesOfObject(artifact, includeAll)) {
      // An artifact whose reuse list is empty counts as writeable.
      if (!((MDFObject) element).hasWriteAccess()) {
        return false;
      }
    }

    return true;
  }

  public static boolean isAttributeOfArtefactWritableWithReusesCheck(MDFObject mdfObj,
      String attributeName) {
    return isAttributeOfArtefactWritableWithReusesCheck(mdfObj, attributeName, true);
  }

  /**
   * Prüft den Schreibzugriff auf das Attribut; bei Version-Attributen zusätzlich auf allen
   * Wiederverwendungen.
   */
  public static boolean isAttributeOfArtefactWritableWithReusesCheck(MDFObject mdfObj,
      String attributeName, boolean includeAll) {
    AttributeKind attrKind = mdfObj.mdfGetAttributeKind(attributeName);

    if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(attrKind)) {
      // Only version attributes are checked on every reuse; the object's own write access is
      // checked in every case.
      for (Object mdfObject : MDFObjectUtil.getReUsesOfObject(mdfObj, includeAll)) {
        if (!((MDFObject) mdfObject).hasWriteAccess(attributeName)) {
          return false;
        }
      }
    }

    return mdfObj.hasWriteAccess(attributeName);
  }

  /**
   * Transforms the {@link MDFObjectWrapper} artifacts missing a check out to a set of
   * {@link MDFObject}
   */
  public static Set<MDFObject> getMissingCheckoutElements(
      IExecutionWithIgnoreCheckInStatesAndLocks productWithMissingCheckout) {
    return getMissingCheckoutElements(productWithMissingCheckout.getMissingArtefactsStates());
  }

  public static Set<MDFObject> getMissingCheckoutElements(
      Map<MDFObjectWrapper, EnumSet<ModifiableState>> missingStates) {
    Set<MDFObject> missingCheckOutElements = new HashSet<MDFObject>();

    for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> missingEntry : missingStates.entrySet()) {
      MDFObjectWrapper objectWrapper = missingEntry.getKey();
      EnumSet<ModifiableState> state = missingEntry.getValue();

      MDFObject mdfObject = objectWrapper.getArtifact();

      // Only entries whose missing states include CHECKED_OUT are kept. An artifact reached
      // through several wrappers is added once.
      if (state.contains(ModifiableState.CHECKED_OUT)) {
        missingCheckOutElements.add(mdfObject);
      }

    }
    return missingCheckOutElements;
  }

}
