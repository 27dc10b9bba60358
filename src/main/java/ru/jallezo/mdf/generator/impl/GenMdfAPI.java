/*
 * Writes the generic, name-keyed feature API of a generated model class or class proxy. A single
 * generate call emits Java methods in a fixed order, such as mdfSetValue, mdfGetValue,
 * mdfGetFeatureType, the reference collectors and, for objects, the binary serialization members.
 * The emitters share the fields set by the constructor: the local attribute and association-end
 * sets. They also share the merged sets computed at the start of generate, so generate must run
 * before any other emitter. Whether otherEnds is the exact Collections.EMPTY_SET instance decides
 * between object and proxy output. delegatesToSuper decides whether the switches cover inherited
 * features themselves or pass unknown names to the superclass.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.model.MDFIllegalDuplicateListAttachmentException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.IMDFModelSerializationReader;
import ru.jallezo.mdf.impl.IMDFModelSerializationWriter;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFInternalReferenceImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRamcProxy;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceImpl;
import ru.jallezo.mdf.impl.MDFReferenceIteratorEnvironment;

public class GenMdfAPI extends GenMMInterfaceWriter {
    /**
     * Features declared by this class itself, as passed in; removal, units, auto values,
     * references and serialization use only these, so each generated level handles its own
     * features and hands the rest to super.
     */
    protected Set<Attribute> attributes = null;
    /**
     * The attributes the feature switches iterate: when not delegating, every attribute of this
     * class and all its supertypes in ModelElementComparator order; when delegating, the same set
     * as attributes. Stays null until generate fills it.
     */
    protected Set<Attribute> _allAttributes = null;
    /**
     * Ends held by the objects of this class; only the exact Collections.EMPTY_SET instance marks
     * a class proxy, so an empty set of any other instance is still generated as an object.
     */
    protected Set<AssociationEnd> otherEnds = null;
    /**
     * Counterpart of _allAttributes for association ends, merged through otherEnds over this class
     * and its supertypes when not delegating.
     */
    protected Set<AssociationEnd> _allOtherEnds = null;
    /**
     * The MOF class being generated; its abstractness, whether it is a MofFile, and its supertypes
     * select which members and cases are emitted.
     */
    private MofClass thisCls;
    /**
     * When true, generated switches cover only local features and fall through to super; when
     * false, they cover every inherited feature and end with an IllegalArgumentException (mdfSetValue
     * and mdfGetValue with the super call, which knows the features of the runtime class).
     */
    private boolean delegatesToSuper = false;

    /**
     * Only stores its inputs; nothing is written until generate runs.
     */
    public GenMdfAPI(
            final CommonState commonState,
            final MofClass thisCls,
            final Set<Attribute> attributes,
            final Set<AssociationEnd> otherEnds,
            boolean delegatesToSuper
    ) throws IOException {
        super(commonState);

        this.attributes = attributes;
        this.otherEnds = otherEnds;

        this.thisCls = thisCls;

        this.delegatesToSuper = delegatesToSuper;
    }

    public void generate() throws GGenException {
        // collect and merge all <may be public> attributes and otherEnds
        // recursively from all supertypes
        if (!delegatesToSuper) {
            _allAttributes = new TreeSet<Attribute>(new ModelElementComparator());
            _allOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
            // The class itself goes into the set next to its supertypes so its own attributes are
            // merged too; the TreeSets then keep one of any elements the comparator finds equal
            // and give the emitted cases a stable order.
            Set supertypes = new HashSet();
            supertypes.add(thisCls);
            GenMM.getAllSupertypes(thisCls, supertypes);
            Iterator it = supertypes.iterator();
            while (it.hasNext()) {
                // Attributes of any scope are taken from each class's contents; held ends come
                // from otherEnds below over the same class set.
                for (Object o : ((MofClass) it.next()).getContents()) {
                    if (o instanceof Attribute) {
                        _allAttributes.add((Attribute) o);
                    }
                }
            }
            // For example, a class C with supertype S collects the other ends of every end typed C
            // or S.
            _allOtherEnds.addAll(otherEnds(supertypes));
        } else {
            // Delegating: switches cover only local features, and unmatched names reach the
            // superclass's generated methods through super calls.
            _allAttributes = attributes;
            _allOtherEnds = otherEnds;
        }
        generateMDFSetValue();
        generateMDFSetValueByID();

        // feature types
        generateMDFGetFeatureElementType();
        generateMDFGetFeatureType();

        // Units, attribute kinds and marker methods cover every inherited feature in one method,
        // so a delegating class emits none of them.
        if (!delegatesToSuper) {
            // - unit
            generateMDFGetUnit();
            generateMDFHasUnit();

            // -- begin marker and attribute kind
            generateMDFGetAttributeKind();
            // Marker accessors are emitted only for concrete classes.
            if (!thisCls.isAbstract()) {
                generateMDFSetMarkerAttributeValue();
                generateMDFGetMarkerAttributeValue();
            }
// -- end marker and attribute kind
        }

        generateMDFGetValue();
        generateMDFGetReferences();
        generateMDFGetReferencesInternal();
        // Objects get the reference collectors twice: once for the regular references and once,
        // with internal set, for targets that may still be proxies.
        if (otherEnds != Collections.EMPTY_SET) {
            generateCollectMDFReferences(false);
            generateCollectMDFReferences(true);
        }
        generateMDFRemoveValue();

        generateMDFIsAutoValue();

        // The serialized form of the objects (binary model files and the model cache).
        if (otherEnds != Collections.EMPTY_SET) {
            generateSerialization();
            generateMDFGetLoadedElementContents();
        }

        // The namespace URI lookup is a member of the class proxies (made with no other ends).
        if (otherEnds == Collections.EMPTY_SET) {
            generateMDFGetNSUriOfFeature();
        }
    }

    /**
     * @return whether the feature methods switch over the features: those of objects always (their
     *         internal attributes, such as the UUID, at least), those of class proxies if they have
     *         classifier-level features
     */
    private boolean hasFeatureSwitch() {
        // Example: a proxy whose merged sets are both empty gives false; then mdfSetValue has an
        // empty body unless delegating, and mdfGetFeatureType throws at once unless delegating.
        return otherEnds != Collections.EMPTY_SET || !_allAttributes.isEmpty() || !_allOtherEnds.isEmpty();
    }

    /**
     * @return the ends of the associations of the classes that the classes' objects hold: the
     *         other end of every end whose type is one of the classes, reached by a Reference or not
     */
    public static Set<AssociationEnd> otherEnds(Set<?> classes) {
        // Sorting by ModelElementComparator keeps an end reached from two classes once and fixes
        // the order of the cases and fields generated from it.
        final Set<AssociationEnd> ends = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for (Object cls : classes) {
            // elementsByType yields model elements typed by the class. Each AssociationEnd among
            // them is the near end of an association, and its opposite is the end the object
            // holds. For association A–B with ends a (type A) and b (type B), asking for A finds a
            // and adds b.
            for (Object element : JMIUtil.elementsByType((MofClass) cls)) {
                if (element instanceof AssociationEnd) {
                    ends.add(JMIUtil.oppositeEnd((AssociationEnd) element));
                }
            }
        }
        return ends;
    }

    protected void generateMDFGetAttributeKind() throws GGenException {
        // Only attributes whose kind is set and is not VERSION_ATTRIBUTE need a case, since the
        // emitted default already answers VERSION_ATTRIBUTE.
        final List<Attribute> attrs = new ArrayList<Attribute>();
        for (Attribute a : _allAttributes) {
            if (a.getAttributeKind() != null && a.getAttributeKind() != AttributeKindEnum.VERSION_ATTRIBUTE) {
                attrs.add(a);
            }
        }

        // Names that already have a case. add returns false on a repeat, so an internal attribute
        // also declared in the model gets a single case. The generated switch therefore never has
        // a duplicate label, which Java would reject.
        final Set<String> all = new HashSet<String>();

        // With no qualifying attribute no mdfGetAttributeKind method is emitted at all.
        if (attrs.size() > 0) {
            line("public " + AttributeKind.class.getCanonicalName() + " mdfGetAttributeKind(String attributeName)");
            sblock();

            sswitch("attributeName");

            for (Attribute a : attrs) {
                all.add(a.getName());
                // Model attributes are labelled by the constant name NameUtil.getConstantName
                // gives, while the internal attributes below are labelled by string literals.
                scase(NameUtil.getConstantName(getName(a)));

                Enum k = (Enum) a.getAttributeKind();
                if (k == null) {
                    ecaseReturn("null");
                } else {
                    // The enum constant is written as its class's canonical name, a dot and its
                    // name; for example, constant FOO of enum class X becomes X.FOO in the
                    // generated return.
                    ecaseReturn(k.getClass().getCanonicalName() + "." + k.name());
                }
            }

            for (String internalAttr : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                if (all.add(internalAttr)) {
                    final AttributeKind k = MDFObjectImpl.getInternalAttributeKind(internalAttr);
                    scase("\"" + internalAttr + "\"");
                    ecaseReturn(k.getClass().getCanonicalName() + "." + ((AttributeKindEnum) k).name());
                }
            }
            // A MofFile class also gets a case for each file-level internal attribute, labelled by
            // the MDFFile2 constant named after it.
            if (this.thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> fileInternalAttr : MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    final String attrName = fileInternalAttr.getKey();
                    if (all.add(attrName)) {
                        final AttributeKind k = MDFFileImpl2.getFileAttributeKind(attrName);
                        if (k == null) {
                            // A file attribute without a kind stops generation with GGenException
                            // instead of emitting an incomplete switch.
                            throw new GGenException("AttributeKind for internal file attribute " + attrName + " not found.");
                        }
                        scase(MDFFile2.class.getCanonicalName() + "." + NameUtil.getConstantName(attrName));
                        ecaseReturn(k.getClass().getCanonicalName() + "." + ((AttributeKindEnum) k).name());
                    }
                }
            }
            // Unknown names and every filtered-out attribute end here, reported as
            // VERSION_ATTRIBUTE.
            sDefaultCase();
            line("return " + AttributeKindEnum.class.getCanonicalName() + ".VERSION_ATTRIBUTE;");
            eDefaultCase();

            eswitch();

            eblock();
        }
    }

    /**
     * Emits mdfRemoveValue as a chain of ifs, one per multi-valued local attribute or end. Each
     * removes existingValue, cast to the feature's type, from the collection its getter returns.
     * Single-valued and inherited features go straight to super.mdfRemoveValue.
     */
    protected void generateMDFRemoveValue() {
        line("public void mdfRemoveValue(String feature, Object existingValue)");

        sblock();

        for (Attribute a : attributes) {
            if (_jmi.isMultiple(a)) {
                sif("\"" + name(a) + "\".equals(feature)");

                line(_jmi.getter(_jmi.genName(a)) + ".remove( " + cast(a.getType(), "existingValue") + " );");
                line("return;");

                eif();
            }
        }

        for (AssociationEnd ae : otherEnds) {
            if (_jmi.isMultiple(ae)) {
                sif("\"" + getRefName(ae) + "\".equals(feature)");

                line(_jmi.getter(_jmi.genName(ae)) + ".remove(" + cast(ae.getType(), "existingValue") + ");");

                line("return;");
                eif();
            }
        }

        // Every matched branch returns first, so only unmatched names reach this call.
        line("super.mdfRemoveValue(feature, existingValue);");

        eblock();
    }

    /**
     * The classes returned by utilNotImpl for this class and the class extendedClass gives for it;
     * their attributes are the ones setValueByID and serialization handle at this level.
     */
    private Set notImpl() {
        return utilNotImpl(this.thisCls, extendedClass(this.thisCls));
    }


    protected void generateMDFSetValueByID() {
        // Proxy output gets a method with an empty body, so any id passed to a proxy has no
        // effect.
        if (otherEnds == Collections.EMPTY_SET) {
            line("public void mdfSetValueByID(int collectionId, Object value)");
            sblock();
            line("// proxy class so don't generate the mdfSetValueByID API");
            eblock();
            return;
        }

        // make sets unique
        final Set allClasses = new TreeSet<MofClass>(new ModelElementComparator());
        allClasses.addAll(notImpl());

        line("// add by Tn 20030807 ");
        line("public void mdfSetValueByID(int collectionId, Object value)");

        sblock();
        generateShadowArtifactDelegator(MDFObjectImpl.class.getCanonicalName(), "mdfSetValueByID(collectionId,value)");

        line("switch(collectionId)");
        sblock();

        final Iterator iterator = allClasses.iterator();
        while (iterator.hasNext()) {
            for (Object sem : ((MofClass) iterator.next()).getContents()) {
                // Only instance-level attributes get a case; classifier-level ones have no
                // per-object collection.
                if ((sem instanceof Attribute) && ScopeKindEnum.INSTANCE_LEVEL == ((Attribute) sem).getScope()) {
                    final Attribute a = (Attribute) sem;
                    final String name = _jmi.genName(a);

                    line("case " + _jmi.genCollectionId(a) + ": ");
                    sblock();
                    // For a single-valued attribute the setter call goes into the generated code
                    // only as a comment, so its case just returns; values are attached by id only
                    // for collections.
                    if (upper(a) == 1) {
                        line("// Tn 20030807: " + _jmi.setter(_jmi.genName(a), this.convertObjectToExpression(a.getType(), "value")) + ";");
                    } else if (_jmi.isMultiple(a)) {
                        // A collection may be attached once. The emitted guard throws
                        // MDFIllegalDuplicateListAttachmentException when the field is already
                        // non-null; otherwise value is stored cast to colType.
                        sif(vname(a) + " != null");
                        line("throw new " + MDFIllegalDuplicateListAttachmentException.class.getCanonicalName() + "(\"prevented duplicate attachment of relation-collection for association-end " + _jmi.genName(a) + "\");");
                        eif();
                        line(vname(a) + " = ((" + colType(a) + ")value);");
                    }

                    // only one feature of an id can be set via setValueByID
                    line("return;");
                    eblock();
                }
            }
        }
        // generate otherEnds setValues...
        for (AssociationEnd ae : otherEnds) {
            final String name = _jmi.genName(ae);

            line("case " + _jmi.genCollectionId(ae) + ": ");

            sblock();

            if (upper(ae) == 1) {
                line("// Tn 20030807: " + _jmi.setter(_jmi.genName(ae), this.convertObjectToExpression(ae.getType(), "value")) + ";");
            } else if (_jmi.isMultiple(ae)) {
                // A lazy end is attached through repository.attachLazyFeature, keyed by the end's
                // constant name and the time-slice reference object for this, instead of being
                // stored in a field.
                if (_generator.isLazyFeature(ae)) {
                    sline();
                    print("repository.attachLazyFeature(");
                    print(NameUtil.getConstantName(ae.getName()));
                    print(", " + genGetReferenceObjectForTimeSlice("this") + ", ");
                    print("((");
                    print(colType(ae));
                    println(")value));");
                } else {
                    sif(vname(ae) + " != null");
                    line("throw new " + MDFIllegalDuplicateListAttachmentException.class.getCanonicalName() + "(\"prevented duplicate attachment of relation-collection for association-end " + _jmi.genName(ae) + "\");");
                    eif();
                    line(vname(ae) + " = ((" + colType(ae) + ")value);");
                }
            }

            line("return;");
            eblock();
        }
        // Ids with no case go to super.mdfSetValueByID.
        line("default: super.mdfSetValueByID(collectionId, value);");

        eblock();

        eblock();
    }

    /**
     * Emits mdfSetValue as a string switch. A non-delegating class covers every inherited feature
     * and passes an unknown one to super in its default case (the runtime class sets its own
     * features, such as isDerivative, and throws on an unknown one); a delegating class passes
     * unmatched names to super after the switch.
     */
    protected void generateMDFSetValue() {
        line("public void mdfSetValue(String feature, Object value)");

        sblock();

        if (hasFeatureSwitch()) {
            line("switch(feature)");

            sblock();

            // Internal attribute names get their own cases further down. Skipping them here, and
            // the file attributes of a MofFile, keeps the generated switch free of duplicate
            // labels.
            final Set reserved = new HashSet(MDFObjectImpl.INTERNAL_ATTRIBUTES);

            for (Attribute sa : _allAttributes) {
                final String attributeName = getName(sa);

                if (!reserved.contains(attributeName)
                        && !((this.thisCls instanceof MofFile) && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(attributeName))) {
                    line("case \"" + attributeName + "\": ");
                    indent();

                    // A single inner data type value is cast straight to its Java type; any other
                    // value goes through convertObjectToExpression before the mutator is called.
                    if (upper(sa) == 1) {
                        if (isInnerDataType(sa)) {
                            final String expr = "(" + _jmi.typeInnerDataType((DataType) sa.getType()) + ")value";
                            line(_jmi.mutator(sa, expr) + ";");
                        } else {
                            line(_jmi.mutator(sa, convertObjectToExpression(sa, "value")) + ";");
                        }

                    } else if (_jmi.isMultiple(sa)) {
                        // A multi-valued attribute hands its live collection and the new values to
                        // collectionSetting; the collection object itself is not replaced.
                        line("collectionSetting(" + _jmi.getter(_jmi.genName(sa)) + ", (java.util.Collection)value);");
                    }

                    // Delegating code returns, so only unmatched names fall out of the switch to
                    // the super call after it. Non-delegating code breaks, because its default
                    // case already holds the super call.
                    line(delegatesToSuper ? "return;" : "break;");
                    unindent();
                }
            }

            for (String internalAttribute : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                // The setter name is "set" plus the name with its first letter upper-cased; an
                // internal attribute named uuid would map to setUuid, called with the value cast
                // to String.
                final String s = Character.toUpperCase(internalAttribute.charAt(0)) + internalAttribute.substring(1);

                line("case \"" + internalAttribute + "\": ");
                indent();

                line("set" + s + "((String)value);");

                line(delegatesToSuper ? "return;" : "break;");
                unindent();
            }

            if (this.thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> internalAttrEntry : MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    final String attrName = internalAttrEntry.getKey();
                    final String s = Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1);

                    line("case \"" + attrName + "\": ");
                    indent();
                    // File internal attributes are cast to the Java class stored as the map value,
                    // not to String.
                    line("set" + s + "((" + internalAttrEntry.getValue().getCanonicalName() + ")value);");
                    line(delegatesToSuper ? "return;" : "break;");
                    unindent();
                }
            }

            for (AssociationEnd sae : _allOtherEnds) {
                line("case \"" + getRefName(sae) + "\":");
                indent();

                // A single end takes an abstract object proxy as it is, and converts any other
                // value to the end's type before calling the setter.
                if (upper(sae) == 1) {
                    sif("value instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                    line(_jmi.setter(_jmi.genName(sae), "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + ") value") + ";");
                    pelse();
                    line(_jmi.setter(_jmi.genName(sae), convertObjectToExpression(sae.getType(), "value")) + ";");
                    eif();
                } else if (_jmi.isMultiple(sae)) {
                    line("collectionSetting(" + _jmi.getter(_jmi.genName(sae)) + ", (java.util.Collection)value);");
                }

                line(delegatesToSuper ? "return;" : "break;");
                unindent();
            }

            // Only non-delegating switches get a default; unmatched names in a delegating switch
            // leave it and reach the trailing super call.
            if (!delegatesToSuper) {
                line("default:");
                indent();
                line("super.mdfSetValue(feature, value);");
                unindent();
            }

            eblock();
        }

        // Called outside the switch; a delegating class returns after a handled feature.
        if (delegatesToSuper) {
            line("super.mdfSetValue(feature, value);");
        }

        eblock();
    }

    /**
     * For each marker tag, emits a private internalMDFSetMarkerFor<marker> switch from feature
     * name to the mutator of that feature's marker attribute. Then emits a public
     * mdfSetMarkerAttributeValue that picks the private method by marker name. Example: with tags
     * A and B where only A marks some feature, there is one private method and one if for A, and
     * marker B does nothing.
     */
    private void generateMDFSetMarkerAttributeValue() {
        if (_generator.getMarkerAttributeTags().isEmpty()) {
            return;
        }

        final List<GenMarkerAttributeTag> tags = new ArrayList<GenMarkerAttributeTag>();

        for (GenMarkerAttributeTag tag : _generator.getMarkerAttributeTags()) {

            boolean first = true;

            // Internal attributes and the marker attributes themselves never carry markers.
            for (Attribute a : _allAttributes) {
                if (_generator.hasTag(a, MDFTag.INTERNAL)
                        || _generator.hasTag(a, MDFTag.MARKER_ATTRIBUTE)) {
                    continue;
                }

                // The attribute holding this tag's marker for a, or null when a has none; a null
                // skips the feature.
                final Attribute ma = getMarkerAttribute(a, tag);
                if (ma == null) {
                    continue;
                }

                // The private method and its switch are opened at the first marked feature, so a
                // tag marking nothing gets no method and is not added to tags.
                if (first) {
                    first = false;

                    tags.add(tag);

                    line("private void internalMDFSetMarkerFor" + tag.getMarker() + "(String feature, boolean value)");
                    sblock();
                    sswitch("feature");
                }

                scase(_jmi.getConstantFullyQualified(a));

                line(_jmi.mutator(ma, "value") + ";");

                ecase();
            }

            for (AssociationEnd ae : _allOtherEnds) {
                final AssociationEnd other = _jmi.oppositeEnd(ae);

                final Attribute ma = getMarkerAttribute(ae, tag);
                if (ma == null) {
                    continue;
                }

                if (first) {
                    first = false;

                    tags.add(tag);

                    line("private void internalMDFSetMarkerFor" + tag.getMarker() + "(String feature, boolean value)");
                    sblock();
                    sswitch("feature");
                }

                // in case of bidirectional associations: use the opposite end's _C__ constant
                scase(_jmi.getConstantFullyQualified(other, ae));
                line(_jmi.mutator(ma, "value") + ";");
                ecase();
            }

            // If first is still true, no method was opened, so there is nothing to close.
            if (!first) {
                // if one of the tag was found
                sDefaultCase();

                line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");

                eDefaultCase();
                eswitch();

                eblock();
            }
        }

        override();
        line("public void mdfSetMarkerAttributeValue(String marker, String feature, boolean value)");
        sblock();

        // The first tag opens an if and later ones an else-if; with an empty tags list the public
        // method has an empty body.
        boolean first = true;
        for (GenMarkerAttributeTag tag : tags) {
            final String cond = "\"" + tag.getMarker() + "\".equals(marker)";

            if (first) {
                first = false;
                sif(cond);
            } else {
                selseIf(cond);
            }

            line("internalMDFSetMarkerFor" + tag.getMarker() + "(feature, value);");
        }
        // The chain has no else, so an unknown marker leaves the method without effect.
        if (!first) {
            eif();
        }
        eblock();
    }

    /**
     * Mirrors generateMDFSetMarkerAttributeValue, but each case returns the marker attribute's
     * accessor. The public method throws IllegalArgumentException, naming marker and feature, when
     * no tag's branch matches. When no feature is marked at all, it always throws.
     */
    protected void generateMDFGetMarkerAttributeValue() {
        if (_generator.getMarkerAttributeTags().isEmpty()) {
            return;
        }

        final List<GenMarkerAttributeTag> tags = new ArrayList<GenMarkerAttributeTag>();

        for (GenMarkerAttributeTag tag : _generator.getMarkerAttributeTags()) {

            boolean first = true;

            for (Attribute a : _allAttributes) {

                if (_generator.hasTag(a, MDFTag.INTERNAL)
                        || _generator.hasTag(a, MDFTag.MARKER_ATTRIBUTE)) {
                    continue;
                }

                final Attribute ma = getMarkerAttribute(a, tag);
                if (ma == null) {
                    continue;
                }

                if (first) {
                    first = false;

                    tags.add(tag);

                    line("private boolean internalMDFGetMarkerFor" + tag.getMarker() + "(String feature)");
                    sblock();
                    sswitch("feature");
                }

                scase(_jmi.getConstantFullyQualified(a));
                ecaseReturn(_jmi.accessor(ma));
            }

            for (AssociationEnd ae : _allOtherEnds) {
                final AssociationEnd other = _jmi.oppositeEnd(ae);

                final Attribute ma = getMarkerAttribute(ae, tag);
                if (ma == null) {
                    continue;
                }

                if (first) {
                    first = false;

                    tags.add(tag);

                    line("private boolean internalMDFGetMarkerFor" + tag.getMarker() + "(String feature)");
                    sblock();
                    sswitch("feature");
                }

                // in case of bidirectional associations: use the opposite end's _C__ constant
                scase(_jmi.getConstantFullyQualified(other, ae));

                ecaseReturn(_jmi.accessor(ma));
            }

            if (!first) {
                // if one of the tag was found
                sDefaultCase();

                line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");

                eDefaultCase();
                eswitch();

                eblock();
            }
        }

        override();
        line("public boolean mdfGetMarkerAttributeValue(String marker, String feature)");
        sblock();

        boolean first = true;
        for (GenMarkerAttributeTag tag : tags) {
            final String cond = "\"" + tag.getMarker() + "\".equals(marker)";

            if (first) {
                first = false;
                sif(cond);
            } else {
                selseIf(cond);
            }

            line("return internalMDFGetMarkerFor" + tag.getMarker() + "(feature);");
        }
        if (!first) {
            eif();
        }

        // Reached only when no branch returned; each matched branch returns the private method's
        // result.
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(marker + \" \" + feature);");

        eblock();
    }

    private void generateNoOp() {
    }

    // not in use
    private void generateMDFGetInternalFeatureType() {
        line("case \"personalWorkingDirectory\":");
        indent();
        line("return String.class;");
        unindent();
        line("case \"globalWorkingDirectory\":");
        indent();
        line("return String.class;");
        unindent();
        line("case \"nameUniquenessSuffix\":");
        indent();
        line("return String.class;");
        unindent();
        line("case \"UUID\":");
        indent();
        line("return String.class;");
        unindent();
        line("case \"XMIID\":");
        indent();
        line("return String.class;");
        unindent();
    }

    // not in use
    private void generateMDFGetInternalValue() {
        line("case \"personalWorkingDirectory\":");
        indent();
        line("return mdfGetPersonalWorkingDirectory();");
        unindent();
        line("case \"globalWorkingDirectory\":");
        indent();
        line("return mdfGetGlobalWorkingDirectory();");
        unindent();
        line("case \"nameUniquenessSuffix\":");
        indent();
        line("return mdfGetNameUniquenessSuffix();");
        unindent();

        line("case \"UUID\":");
        indent();
        line("return mdfGetUUID();");
        unindent();

        line("case \"XMIID\":");
        indent();
        line("return mdfGenXmiId();");
        unindent();
    }

    // not in use
    private void generateMDFSetInternalValue() {
        line("case \"personalWorkingDirectory\":");
        indent();
        line("mdfSetPersonalWorkingDirectory(((String) value));");
        line("break;");
        unindent();
        line("case \"globalWorkingDirectory\":");
        indent();
        line("mdfSetGlobalWorkingDirectory(((String) value));");
        line("break;");
        unindent();
        line("case \"nameUniquenessSuffix\":");
        indent();
        line("mdfSetNameUniquenessSuffix(((String) value));");
        line("break;");
        unindent();
        line("case \"UUID\":");
        indent();
        line("mdfSetUUID(((String) value));");
        line("break;");
        unindent();

        line("case \"XMIID\":");
        indent();
        line("mdfSetXmiId(((String) value));");
        line("break;");
        unindent();
    }

    /**
     * Emits mdfIsAutoValueFeature only if some local attribute has one of the three auto-value
     * tags. The method answers true for those names and passes every other name to super.
     */
    protected void generateMDFIsAutoValue() {
        // Sorted so the generated if chain has a stable order.
        final Set<Attribute> autoValueAttributes = new TreeSet<Attribute>(new ModelElementComparator());
        for (Attribute a : attributes) {
            if (_generator.hasTag(a, MDFTag.AUTO_VALUE_CREATION)
                    || _generator.hasTag(a, MDFTag.AUTO_VALUE_LAST_MODIFICATION)
                    || _generator.hasTag(a, MDFTag.AUTO_VALUE_ID)
                    ) {
                autoValueAttributes.add(a);
            }
        }

        if (!autoValueAttributes.isEmpty()) {

            override();
            line("public boolean mdfIsAutoValueFeature(String feature)");
            sblock();
            for (Attribute a : autoValueAttributes) {
                sif("\"" + name(a) + "\".equals(feature)");
                line("return true;");
                eif();
            }

            line("return super.mdfIsAutoValueFeature(feature);");

            eblock();
        }
    }

    protected void generateMDFGetUnit() {
        line("public String mdfGetUnit(String attributeName)");
        sblock();

        for (Attribute a : attributes) {
            Tag tag = null;
            // Only whether a tag with id unit exists matters, not its value; the generated branch
            // calls unitOf followed by NameUtil.uname of the attribute name.
            for (Tag t : (List<Tag>) a.getTag()) {
                if ("unit".equals(t.getTagId())) {
                    tag = t;
                    break;
                }
            }
            if (tag != null) {
                String attributeName = getName(a);
                sif("\"" + attributeName + "\".equals(attributeName)");
                line("return unitOf" + NameUtil.uname(a.getName()) + "();");
                eif();
            }
        }

        // Names of inherited attributes and untagged local ones go to super.
        line("return super.mdfGetUnit(attributeName);");

        eblock();
    }

    /**
     * Uses the same attribute selection as generateMDFGetUnit, so mdfHasUnit is true for exactly
     * the names that get a unit branch here; all other names go to super.
     */
    protected void generateMDFHasUnit() {
        line("public boolean mdfHasUnit(String attributeName)");
        sblock();

        for (Attribute a : attributes) {
            Tag tag = null;
            for (Tag t : (List<Tag>) a.getTag()) {
                if ("unit".equals(t.getTagId())) {
                    tag = t;
                    break;
                }
            }
            if (tag != null) {
                String attributeName = getName(a);
                sif("\"" + attributeName + "\".equals(attributeName)");
                line("return true;");
                eif();
            }
        }

        line("return super.mdfHasUnit(attributeName);");

        eblock();
    }

    /**
     * Emits mdfGetValue. Single-valued attribute values are boxed to Object, and multi-valued ones
     * return the collection accessor. An unmatched name goes to super.
     */
    protected void generateMDFGetValue() {
        line("public Object mdfGetValue(String feature)");
        sblock();

        if (hasFeatureSwitch()) {
            line("switch(feature)");
            sblock();

            // Reserved internal names and file attributes are skipped for the same reason as in
            // mdfSetValue: they have their own cases below.
            final Set reserved = new HashSet(MDFObjectImpl.INTERNAL_ATTRIBUTES);

            for (Attribute sa : _allAttributes) {
                final String attributeName = getName(sa);

                if (!reserved.contains(attributeName)
                        && !((this.thisCls instanceof MofFile) && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(attributeName))) {
                    line("case \"" + attributeName + "\":");
                    indent();

                    // An upper bound of 1 means a single value; its accessor result is boxed by
                    // convertExpressionToAutoBoxedObject, so primitives come back as wrapper
                    // objects. Other bounds return the collection accessor unchanged.
                    if (sa.getMultiplicity().getUpper() == 1) {
                        line("return " + convertExpressionToAutoBoxedObject(sa.getType(), _jmi.accessor(sa)) + ";");
                    } else {
                        line("return " + _jmi.accessor(sa) + ";");
                    }

                    unindent();
                }
            }

            for (String internalAttribute : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                final String s = Character.toUpperCase(internalAttribute.charAt(0)) + internalAttribute.substring(1);

                line("case \"" + internalAttribute + "\": ");
                indent();
                // The getter name is built like the setter names in mdfSetValue: "get" plus the
                // name with its first letter upper-cased.
                line("return get" + s + "();");
                unindent();
            }

            if (this.thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> internalAttrEntry : MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    final String attrName = internalAttrEntry.getKey();
                    final String s = Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1);

                    line("case \"" + attrName + "\": ");
                    indent();
                    line("return get" + s + "();");
                    unindent();
                }
            }

            for (AssociationEnd sae : _allOtherEnds) {
                final String name = _jmi.genName(sae);
                final String refName = getRefName(sae);

                line("case \"" + refName + "\":");
                indent();

                line("return " + _jmi.getter(name) + ";");

                unindent();
            }

            eblock();
        }

        // Every case returns, so this runs only for names without a case, or for every name when
        // no switch was emitted.
        line("return super.mdfGetValue( feature );");

        eblock();
    }


    /**
     * Emits internalCollectMDFReferences (or, internal, internalCollectInternalMDFReferences, whose
     * targets may be proxies): a reference for each association end that the objects hold, whose
     * relation info the environment accepts, and which holds a value or empty relations are
     * included.
     */
    private void generateCollectMDFReferences(boolean internal) {
        // The internal variant pairs the MDFInternalReference types with
        // internalCollectInternalMDFReferences; the other pairs the MDFReference types with
        // internalCollectMDFReferences.
        final String reference = (internal ? MDFInternalReference.class : MDFReference.class).getCanonicalName();
        final String method = internal ? "internalCollectInternalMDFReferences" : "internalCollectMDFReferences";
        line("protected void " + method + "(java.util.Collection<" + reference + "> references, "
                + MDFReferenceIteratorEnvironment.class.getCanonicalName() + " environment)");
        sblock();
        // Only a delegating class adds the superclass's references, and it adds them before its
        // own, so inherited references come first in the collection.
        if (delegatesToSuper) {
            line("super." + method + "(references, environment);");
        }
        // A single target variable, declared once and reused by every end's block.
        line("Object target;");
        for (AssociationEnd ae : otherEnds) {
            // The relation info is taken from the opposite end first, then the held end; the same
            // call gives the info used by readRelations and resolveRamcProxy.
            final String info = _jmi.getRelationInfoFullyQualified(JMIUtil.oppositeEnd(ae), ae);
            sif("environment.acceptRelation(" + info + ")");
            // For a single end the internal variant reads through getterInternal; a multi-valued
            // end uses the regular getter in both variants.
            line("target = " + (internal && !_jmi.isMultiple(ae) ? _jmi.getterInternal(_jmi.genName(ae)) : _jmi.getter(_jmi.genName(ae))) + ";");
            // Example: with isIncludeEmptyRelations false, an empty collection or a null single
            // target adds nothing; with it true, both are added.
            sif("environment.isIncludeEmptyRelations() || (target instanceof java.util.Collection ? !((java.util.Collection<?>) target).isEmpty() : target != null)");
            line("references.add(new " + (internal ? MDFInternalReferenceImpl.class : MDFReferenceImpl.class).getCanonicalName() + "(this, target, " + info + "));");
            eif();
            eif();
        }
        eblock();
    }

    /**
     * Emits mdfGetReferences. It puts each local end's getter value under its fully qualified
     * reference name and each class-typed local attribute under its qualified name. Then it calls
     * super to add more entries to the same map.
     */
    public void generateMDFGetReferences() {
        line("/**");
        line(" * collect all the references in the map. <BR>");
        line(" * nameOfReference to {Collection, MDFObject} <BR>");
        line(" * Collection = {String, MDFObject} <BR>");
        line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
        line("*/");

        line("public void mdfGetReferences(Map theElements)");
        sblock();

        // Non-delegating classes check for removal first, so a removed object adds no entries and
        // never calls super.
        if (!delegatesToSuper) {
            sif("mdfIsRemoved()");
            line("return;");
            eif();
        }

        for (AssociationEnd ae : otherEnds) {
            final String name = _jmi.genName(ae);
            final String refName = getRefNameFullyQualified(ae);

            // An end without a public reference name gets its put only as a comment, keyed by
            // association type and end name, so it never reaches the map.
            if (refName == null) {
                // also generate comments for "java private" references
                final String idxName = _jmi.type((Association) ae.getContainer())
                        + "." + getName(ae);
                line("// theElements.put(\"" + idxName + "\" , " + _jmi.getter(name) + ");");
                continue;
            }

            final String id = _jmi.genName(ae);
            line("// (collection) ID: " + _jmi.genCollectionId(ae));
            line("theElements.put(\"" + refName + "\" , " + _jmi.getter(name) + ");");
        }

        for (Attribute a : attributes) {
            // add to hashmap only if the attribute type is deeper type (class)
            if (a.getType() instanceof MofClass) {
                final String jmiName = _jmi.genName(a);
                final String fullyQualifiedName = _jmi.getFullyQualifiedName(a);
                line("theElements.put(\""
                        + fullyQualifiedName
                        + "\" , "
                        + _jmi.accessor(a)
                        + "); // todo: check if this Attribute is correct here");
            }
        }
        line("super.mdfGetReferences(theElements);");
        eblock();
    }

    /**
     * Like mdfGetReferences, but a multi-valued end contributes the raw list from
     * MDFListImpl.internalGetList and a single end its getterInternal value; per the emitted doc
     * comment, proxies are not loaded.
     */
    public void generateMDFGetReferencesInternal() {
        line("/**");
        line(" * DO NOT USE!!! returns internal map without loading proxys used for dynamic load");
        line(" * collect all the references in the map. <BR>");
        line(" * nameOfReference to {Collection, MDFObject} <BR>");
        line(" * Collection = {String, MDFObject} <BR>");
        line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
        line("*/");

        line("public void mdfGetReferencesInternal(java.util.Map<String, Object> theElements)");
        sblock();

        if (!delegatesToSuper) {
            sif("mdfIsRemoved()");
            line("return;");
            eif();
        }

        for (AssociationEnd ae : otherEnds) {
            final String name = _jmi.genName(ae);
            final String refName = getRefNameFullyQualified(ae);

            if (refName == null) {
                // also generate comments for "java private" references
                final String idxName = _jmi.type((Association) ae.getContainer())
                        + "." + getName(ae);

                if (_jmi.isMulti(ae)) {
                    line("// theElements.put(\"" + idxName + "\" , ((" + MDFListImpl.class.getCanonicalName() + ") " + _jmi.getter(name) + ").internalGetList());");
                } else {
                    line("// theElements.put(\"" + idxName + "\" , " + _jmi.getterInternal(name) + ");");
                }
                continue;
            }

            final String id = _jmi.genName(ae);
            line("// (collection) ID: " + _jmi.genCollectionId(ae));
            if (_jmi.isMulti(ae)) {
                line("theElements.put(\"" + refName + "\" , ((" + MDFListImpl.class.getCanonicalName() + ") " + _jmi.getter(name) + ").internalGetList());");
            } else {
                line("theElements.put(\"" + refName + "\" , " + _jmi.getterInternal(name) + ");");
            }
        }

        for (Attribute a : attributes) {
            // add to hashmap only if the attribute type is deeper type (class)
            if (a.getType() instanceof MofClass) {
                final String jmiName = _jmi.genName(a);
                final String fullyQualifiedName = _jmi.getFullyQualifiedName(a);
                line("theElements.put(\""
                        + fullyQualifiedName
                        + "\" , "
                        + _jmi.accessor(a)
                        + "); // todo: check if this Attribute is correct here");
            }
        }
        line("super.mdfGetReferencesInternal(theElements);");
        eblock();
    }

    /**
     * Emits mdfGetFeatureElementType, where only multi-valued attributes and ends get a case, each
     * returning the element type's class. Single-valued and unknown names go to super when
     * delegating and otherwise throw IllegalArgumentException.
     */
    public void generateMDFGetFeatureElementType() {
        line("public Class mdfGetFeatureElementType(String k)");

        sblock();

        if (hasFeatureSwitch()) {
            line("switch(k)");
            sblock();

            for (Attribute sa : _allAttributes) {
                final String attributeName = getName(sa);

                if (_jmi.isMultiple(sa)) {
                    line("case \"" + attributeName + "\":");
                    indent();

                    line("return " + _jmi.type(sa.getType()) + ".class;");

                    unindent();
                }
            }

            for (AssociationEnd sae : _allOtherEnds) {
                final String name = _jmi.genName(sae);
                final String refName = getRefName(sae);

                if (_jmi.isMultiple(sae)) {
                    line("case \"" + refName + "\":");
                    indent();
                    line("return " + _jmi.type(sae.getType()) + ".class;");
                    unindent();
                }
            }
            eblock();
        }

        if (delegatesToSuper) {
            line("return super.mdfGetFeatureElementType(k);");
        } else {
            line("throw new IllegalArgumentException(k);");
        }

        eblock();
    }

    /**
     * Emits mdfGetFeatureType for the same names mdfGetValue handles. It returns the Java class of
     * a single value, or the collection interface of a multi-valued feature.
     */
    public void generateMDFGetFeatureType() {
        line("public Class mdfGetFeatureType(String k)");

        sblock();

        if (hasFeatureSwitch()) {
            line("switch(k)");
            sblock();

            final Set reserved = new HashSet(MDFObjectImpl.INTERNAL_ATTRIBUTES);

            for (Attribute sa : _allAttributes) {
                final String attributeName = getName(sa);

                if (!reserved.contains(attributeName)
                        && !((this.thisCls instanceof MofFile) && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(attributeName))) {
                    line("case \"" + attributeName + "\":");
                    indent();

                    // An inner data type reports its own Java type, matching the cast mdfSetValue
                    // uses; other types report the JMI type.
                    if (upper(sa) == 1) {
                        sline("return ");
                        print(isInnerDataType(sa) ? _jmi.typeInnerDataType((DataType) sa.getType()) : _jmi.type(sa.getType()));
                        println(".class;");
                    } else {
                        final String t;
                        // Ordered is tested first, so an ordered and unique attribute reports
                        // List; unique but unordered gives Set; neither gives Collection.
                        if (sa.getMultiplicity().isOrdered()) {
                            t = "java.util.List";
                        } else if (sa.getMultiplicity().isUnique()) {
                            t = "java.util.Set";
                        } else {
                            t = "java.util.Collection";
                        }
                        line("return " + t + ".class;");
                    }
                    unindent();
                }
            }

            // Each internal attribute reports String, matching the String cast in mdfSetValue.
            for (String internalAttribute : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                line("case \"" + internalAttribute + "\": ");
                indent();
                line("return String.class;");
                unindent();
            }

            if (this.thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> internalAttrEntry : MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    final String attrName = internalAttrEntry.getKey();
                    line("case \"" + attrName + "\": ");
                    indent();
                    line("return " + internalAttrEntry.getValue().getCanonicalName() + ".class;");
                    unindent();
                }
            }

            for (AssociationEnd sae : _allOtherEnds) {
                final String name = _jmi.genName(sae);
                final String refName = getRefName(sae);

                line("case \"" + refName + "\":");
                indent();

                if (upper(sae) == 1) {
                    line("return " + _jmi.type(sae.getType()) + ".class;");
                } else {
                    final String t;
                    // Ends choose the collection interface in the same order as attributes:
                    // ordered before unique.
                    if (isOrdered(sae)) {
                        t = "java.util.List";
                    } else if (isUnique(sae)) {
                        t = "java.util.Set";
                    } else {
                        t = "java.util.Collection";
                    }
                    line("return " + t + ".class;");
                }
                unindent();
            }
            eblock();
        }

        // Reached after the switch only for names without a case.
        if (delegatesToSuper) {
            line("return super.mdfGetFeatureType(k);");
        } else {
            line("throw new IllegalArgumentException(k);");
        }

        eblock();
    }

    /**
     * Emits mdfGetNSUriOfFeature, with a case for each attribute, at any scope, of this class and
     * its supertypes and for each end their objects hold. Each case returns the namespace URI as a
     * string literal, or null when there is none. Names tagged internal get no case, so like
     * unknown names they throw IllegalArgumentException.
     */
    private void generateMDFGetNSUriOfFeature() {
        final Set<ModelElement> allMembers = new TreeSet<ModelElement>(new ModelElementComparator());
        final Set ancestors = new HashSet();
        ancestors.add(this.thisCls);
        GenMM.getAllSupertypes(this.thisCls, ancestors);
        for (Object object : ancestors) {
            for (Object sem : ((MofClass) object).getContents()) {
                if ((sem instanceof Attribute)) {
                    allMembers.add((Attribute) sem);
                }
            }
        }
        allMembers.addAll(otherEnds(ancestors));

        override();

        line("public String mdfGetNSUriOfFeature(String feature)");
        sblock();

        line("switch(feature)");
        sblock();

        for (ModelElement me : allMembers) {
            final String feature = getName(me);
            if (_generator.hasTag(me, MDFTag.INTERNAL)) {
                continue;
            }

            line("case \"" + feature + "\":");
            indent();
            sline("return ");
            String nsUri = null;
            // An attribute reports the URI of the class that declares it, so an inherited
            // attribute gives its supertype's URI; an end reports the URI of its type.
            if (me instanceof Attribute) {
                nsUri = MDFObjectUtil.getNsURI((MofClass) ((Attribute) me).getContainer());
            } else {
                nsUri = MDFObjectUtil.getNsURI(((AssociationEnd) me).getType());
            }
            if (nsUri != null) {
                print("\"" + nsUri + "\"");
            } else {
                print("null");
            }
            println(";");
            unindent();
        }

        line("default:");
        indent();
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
        unindent();
        eblock();

        eblock();
    }

    /**
     * Emits the members by which the serialization writers and readers (binary model files, model
     * cache) store the own features of the objects, after those of the superclass: writeAttributes
     * and readAttributes (each stored attribute by the writer method of its type, the flag blocks
     * of the booleans as bytes, a multi-valued attribute as a list), writeRelations and
     * readRelations (every held association end; a collection is attached by its relation id),
     * mdfInternalSetValue and mdfInternalGetValue (the stored value of an end, by which the
     * readers link the other end) and resolveRamcProxy (a single end read from the model cache
     * holds a model cache proxy until it is resolved). Lazy and volatile features are not stored
     * in fields and are left out. In time slice mode also internalCommit, by which the commit
     * (MDFObjectImpl.commit) copies the fields of a shadow, which the setters write, back into the
     * object: the single-valued ones, after those of the superclass; lists make no shadows.
     */
    private void generateSerialization() {
        final String writer = IMDFModelSerializationWriter.class.getCanonicalName();
        final String reader = IMDFModelSerializationReader.class.getCanonicalName();
        final String list = MDFListImpl.class.getCanonicalName();
        final List<Attribute> stored = new ArrayList<Attribute>();
        int booleans = 0;
        // Booleans are counted over every stored instance-level attribute of these classes, since
        // they live in flag blocks. Only non-boolean attributes that are also local get a field in
        // stored.
        for (Object cls : notImpl()) {
            for (Object element : ((MofClass) cls).getContents()) {
                if (element instanceof Attribute && ((Attribute) element).getScope() == ScopeKindEnum.INSTANCE_LEVEL
                        && !_generator.hasTag((Attribute) element, MDFTag.INTERNAL) && !((Attribute) element).isVolatile()
                        && !_generator.isLazyFeature((Attribute) element)) {
                    // the booleans that GenAttributeAPI keeps in the bits of flag blocks
                    if (JMIUtil.isBoolean(((Attribute) element).getType())) {
                        booleans++;
                    } else if (attributes.contains(element)) {
                        stored.add((Attribute) element);
                    }
                }
            }
        }
        final List<String> flagBlocks = new ArrayList<String>();
        // firstBit is where this level's booleans start in the class-wide numbering: the total for
        // the class minus those counted here. Example: 10 overall and 4 here give bits 6 to 9; if
        // FLAG_BLOCK_SIZE were 8, only bit 8 starts a block, so just _flagBlock1 is listed. A
        // block begun in an earlier range is not listed.
        final int firstBit = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - booleans;
        for (int bit = firstBit; bit < firstBit + booleans; bit++) {
            if (bit % Constants.FLAG_BLOCK_SIZE == 0) {
                flagBlocks.add("_flagBlock" + bit / Constants.FLAG_BLOCK_SIZE);
            }
        }
        // Lazy ends are kept out of every serialization member because they have no field.
        final List<AssociationEnd> ends = new ArrayList<AssociationEnd>();
        for (AssociationEnd ae : otherEnds) {
            if (!_generator.isLazyFeature(ae)) {
                ends.add(ae);
            }
        }

        // writeAttributes and readAttributes must visit stored and flagBlocks in the same order,
        // each after the super call, since the stream carries no names; a change in one order must
        // be made in the other.
        line("protected void writeAttributes(" + writer + " output) throws java.io.IOException");
        sblock();
        line("super.writeAttributes(output);");
        for (Attribute a : stored) {
            final String kind = serializedKind(a);
            if (_jmi.isMultiple(a)) {
                // A multi-valued attribute is written as a plain ArrayList copy of its internal
                // list, or as null when its field was never created.
                line("output.writeBoxedValueAttribute(" + vname(a) + " == null ? null : new java.util.ArrayList<Object>(((" + list + ") "
                        + vname(a) + ").internalGetList()));");
            } else if (kind == null) {
                // A null kind means a date, written as its five byte fields with suffixes _0 to
                // _4.
                line("output.writeMDFDateAttribute(" + vname(a) + "_0, " + vname(a) + "_1, " + vname(a) + "_2, " + vname(a) + "_3, "
                        + vname(a) + "_4);");
            } else {
                line("output.write" + kind + "Attribute(" + vname(a) + ");");
            }
        }
        for (String block : flagBlocks) {
            line("output.writeByteAttribute(" + block + ");");
        }
        eblock();

        line("protected void readAttributes(" + reader + " input) throws java.io.IOException");
        sblock();
        line("super.readAttributes(input);");
        for (Attribute a : stored) {
            final String kind = serializedKind(a);
            final String type = isInnerDataType(a) ? _jmi.type(a) : attributeTypeCreationType(a);
            if (_jmi.isMultiple(a)) {
                line("Object " + vname(a) + "Read = input.readBoxedValueAttribute();");
                sif(vname(a) + "Read != null");
                // Each element read is appended with internalAdd on the list from the getter; a
                // null read leaves the collection as it is.
                sforeach("(java.util.Collection<?>) " + vname(a) + "Read", "Object", "value");
                line("((" + list + ") " + _jmi.getter(_jmi.genName(a)) + ").internalAdd(value);");
                eforeach();
                eif();
            } else if (kind == null) {
                line("byte[] " + vname(a) + "Read = input.readMDFDateAttribute();");
                for (int i = 0; i < 5; i++) {
                    line(vname(a) + "_" + i + " = " + vname(a) + "Read[" + i + "];");
                }
            } else if ("Enum".equals(kind)) {
                // Enums are read with mdfGetClass as context, boxed values get a cast to the field
                // type, and localized rich text needs the repository; other kinds assign the
                // reader's typed result directly.
                line(vname(a) + " = (" + type + ") input.readEnumAttribute(mdfGetClass());");
            } else if ("BoxedValue".equals(kind)) {
                line(vname(a) + " = (" + type + ") input.readBoxedValueAttribute();");
            } else if ("LocalizedRichText".equals(kind)) {
                line(vname(a) + " = input.readLocalizedRichTextAttribute(repository);");
            } else {
                line(vname(a) + " = input.read" + kind + "Attribute();");
            }
        }
        for (String block : flagBlocks) {
            line(block + " = input.readByteAttribute();");
        }
        eblock();

        line("protected void writeRelations(" + writer + " output) throws java.io.IOException");
        sblock();
        line("super.writeRelations(output);");
        for (AssociationEnd ae : ends) {
            if (_jmi.isMultiple(ae)) {
                // resolveRamcProxy runs before writing, so a model cache proxy is replaced by its
                // target before it reaches the output.
                line("output.writeMultiRelation((java.util.Collection<?>) resolveRamcProxy(" + _jmi.genCollectionId(ae) + "));");
            } else {
                line("output.writeSingleRelation(this, resolveRamcProxy(" + _jmi.genCollectionId(ae) + "));");
            }
        }
        eblock();

        line("public void readRelations(" + reader + " input) throws java.io.IOException");
        sblock();
        line("super.readRelations(input);");
        for (AssociationEnd ae : ends) {
            final String info = _jmi.getRelationInfoFullyQualified(JMIUtil.oppositeEnd(ae), ae);
            // Each end's field is assigned straight from the reader, using the same relation info
            // as the reference collectors.
            line(vname(ae) + " = input.read" + (_jmi.isMultiple(ae) ? "Multi" : "Single") + "Relation(this, " + info + ");");
        }
        eblock();

        line("protected void mdfInternalSetValue(String feature, Object value)");
        sblock();
        // Only non-lazy ends get a case; any other feature leaves the switch and goes to super.
        sswitch("feature");
        for (AssociationEnd ae : ends) {
            scase("\"" + getRefName(ae) + "\"");
            line(vname(ae) + " = value;");
            line("return;");
            unindent();
        }
        eswitch();
        line("super.mdfInternalSetValue(feature, value);");
        eblock();

        line("protected Object mdfInternalGetValue(String feature)");
        sblock();
        sswitch("feature");
        for (AssociationEnd ae : ends) {
            scase("\"" + getRefName(ae) + "\"");
            ecaseReturn(vname(ae));
        }
        eswitch();
        line("return super.mdfInternalGetValue(feature);");
        eblock();

        line("protected Object resolveRamcProxy(int id)");
        sblock();
        sswitch("id");
        for (AssociationEnd ae : ends) {
            scase(_jmi.genCollectionId(ae));
            final String proxy = MDFRamcProxy.class.getCanonicalName();
            // The field is replaced by the result of resolve, so later calls return the stored
            // result without going through the proxy again.
            sif(vname(ae) + " instanceof " + proxy);
            line(vname(ae) + " = ((" + proxy + ") " + vname(ae) + ").resolve(this, "
                    + _jmi.getRelationInfoFullyQualified(JMIUtil.oppositeEnd(ae), ae) + ");");
            eif();
            ecaseReturn(vname(ae));
        }
        eswitch();
        line("return super.resolveRamcProxy(id);");
        eblock();

        // Time slice mode only: copies the scalar state from the shadow. That is the date fields
        // in five parts, every flag block and every single end; multi-valued attributes and ends
        // are skipped.
        if (_jmi.isGenerateTimeSlice()) {
            final String impl = _jmi.implType(thisCls);
            line("protected void internalCommit(" + IShadowableObject.class.getCanonicalName() + " shadowArtifact)");
            sblock();
            line("super.internalCommit(shadowArtifact);");
            line(impl + " shadow = (" + impl + ") shadowArtifact;");
            for (Attribute a : stored) {
                if (_jmi.isMultiple(a)) {
                    continue;
                }
                // Example: a date attribute copies five fields with suffixes _0 to _4, and any
                // other kind copies a single field with no suffix.
                for (String field : serializedKind(a) == null ? new String[] { "_0", "_1", "_2", "_3", "_4" } : new String[] { "" }) {
                    line(vname(a) + field + " = shadow." + vname(a) + field + ";");
                }
            }
            for (String block : flagBlocks) {
                line(block + " = shadow." + block + ";");
            }
            for (AssociationEnd ae : ends) {
                if (!_jmi.isMultiple(ae)) {
                    line(vname(ae) + " = shadow." + vname(ae) + ";");
                }
            }
            eblock();
        }
    }

    /**
     * Emits mdfGetLoadedElementContents (unloading walks the subtrees by it): the loaded children,
     * held by the ends whose other end is composite, read from the fields without loading a proxy
     * (a model cache proxy is resolved, which loads nothing).
     */
    private void generateMDFGetLoadedElementContents() {
        final String object = MDFObject.class.getCanonicalName();
        line("public java.util.Set<" + object + "> mdfGetLoadedElementContents()");
        sblock();
        // Starts from the superclass's set and adds the children of this level's ends to it.
        line("java.util.Set<" + object + "> contents = super.mdfGetLoadedElementContents();");
        for (AssociationEnd ae : otherEnds) {
            // An end counts when its opposite end is composite and it is not lazy; a list goes
            // through mdfInternalAddLoadedArtifactList and a single target through
            // mdfInternalAddLoadedArtifact, both after resolveRamcProxy.
            if (isComposite(JMIUtil.oppositeEnd(ae)) && !_generator.isLazyFeature(ae)) {
                line((_jmi.isMultiple(ae) ? "mdfInternalAddLoadedArtifactList((java.util.Collection<?>) " : "mdfInternalAddLoadedArtifact(")
                        + "resolveRamcProxy(" + _jmi.genCollectionId(ae) + "), contents);");
            }
        }
        line("return contents;");
        eblock();
    }

    /**
     * @return the part of the name of the writer and reader methods for the type of a
     *         single-valued attribute ("String", "Int", ..., "Enum", "BoxedValue" for an optional
     *         number and any other type; a localizable attribute holds a plain or localized value
     *         object), or null for a date, which is stored in five bytes
     */
    private String serializedKind(Attribute a) {
        // All the checks below test the type JMIUtil.dereference returns for the attribute's type.
        final Classifier type = JMIUtil.dereference(a.getType());
        // The order of the checks decides the result: localization comes before date, and an
        // optional number is boxed before the primitive checks, so an optional Int attribute gives
        // BoxedValue while a required one gives Int.
        if (_generator.hasTag(a, MDFTag.LOCALIZATION_POSSIBLE) && upper(a) == 1) {
            return JMIUtil.isRichText(type) ? "LocalizedRichText" : "LocalizedString";
        }
        if (JMIUtil.isDate(type)) {
            return null;
        }
        if (JMIUtil.isOptional(a) && JMIUtil.isDualType(type)) {
            return "BoxedValue"; // an unset optional number is null
        }
        // Parallel arrays: the first true flag picks the name at the same index; if none matches,
        // enumerations give Enum and any other type gives BoxedValue.
        final String[] kinds = {"String", "Int", "Long", "Short", "Byte", "Float", "Double"};
        final boolean[] matches = {JMIUtil.isString(type), JMIUtil.isInteger(type), JMIUtil.isLong(type), JMIUtil.isShort(type),
                JMIUtil.isByte(type), JMIUtil.isFloat(type), JMIUtil.isDouble(type)};
        for (int i = 0; i < kinds.length; i++) {
            if (matches[i]) {
                return kinds[i];
            }
        }
        return type instanceof EnumerationType ? "Enum" : "BoxedValue";
    }
}
