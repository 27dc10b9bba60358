/*
 * Writes the Java source of the attribute API for one MOF class at one scope, instance level or
 * classifier level: fields, getters, setters and helper overrides. generate picks the classes
 * whose attributes belong in the output and visits each non-internal attribute of that scope.
 * Non-volatile, non-lazy booleans are held back and packed as bits into byte flag-block fields.
 * Every other attribute goes through generateAttribute, which picks a field, accessor and mutator
 * writer by multiplicity, optionality, dual type and volatility. Written setters share one
 * sequence that ends in generateChangeRecords, and localizable attributes collected during the
 * loop get a feature switch written after it.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Each call to the inherited writer helpers (line, sblock, sif, eif, scase and the like) appends
 * source text in call order. Every opening call must therefore be matched by its closing call in
 * the same method, or the written class is unbalanced.
 */
public class GenAttributeAPI extends GenMMInterfaceWriter
{
    /**
     * The class whose API is written. Its supertypes, tags and package decide the set of
     * attributes, the class literal used for setter lookups and the flag-block numbering.
     */
    private MofClass thisCls = null;
    /**
     * Only attributes whose own scope equals this value are written. INSTANCE_LEVEL also enables
     * mdfGetLanguage, and CLASSIFIER_LEVEL adds the "Class" suffix in classLiteralPrefix.
     */
    private javax.jmi.model.ScopeKindEnum scope = null;
    /**
     * Names of the byte fields declared by generateBooleanAttributes in this run, in declaration
     * order. The list is exposed through getCreatedFlagBlocks.
     */
    private List<String> createdFlagBlocks = new ArrayList<String>();
    /** The localizable attributes written by this writer (see generateLocalizedAttribute). */
    private List<Attribute> localizedAttributes = new ArrayList<Attribute>();

    public GenAttributeAPI(CommonState commonState, javax.jmi.model.MofClass cls, javax.jmi.model.ScopeKindEnum scope) throws IOException
    {
        // The superclass constructor may throw IOException, which is passed on unchanged.
        super(commonState);

        this.scope = scope;
        this.thisCls = cls;
    }

    public void generate() throws GGenException
    {
        // Booleans are collected here so that all of them can be laid out in flag blocks in one
        // pass after the other attributes.
        List<Attribute> boolAttrList = new ArrayList<Attribute>();
        // The comparator-ordered set removes duplicate classes and fixes the order in which their
        // attributes are written, whatever order the hierarchy walk produced.
        Set<ModelElement> superClasses = new TreeSet<ModelElement>(new ModelElementComparator());

        // At instance level the classes come from notImpl, computed against the extended class. At
        // classifier level they are every supertype plus the class itself. Any other scope leaves
        // the set empty, so only the trailing value-object and language code can be written.
        if (javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL == scope)
        {
            superClasses.addAll(notImpl());
        }
        else if (javax.jmi.model.ScopeKindEnum.CLASSIFIER_LEVEL == scope)
        {
            GenMM.getAllSupertypes(thisCls, superClasses);
            superClasses.add(thisCls);
        }
        // The flag spans every class in the set, so a second attribute tagged as context freezing
        // point anywhere in the hierarchy stops generation with a GGenException.
        boolean contextFreezingPointFound = false;
        for (ModelElement cls : superClasses)
        {
            for (Object te : ((MofClass) cls).getContents())
            {
                // An attribute passes only if its scope matches this writer's scope and it lacks
                // the INTERNAL tag. Contents that are not attributes are ignored.
                if ((te instanceof Attribute) && (scope == ((Attribute) te).getScope())
                        && (!_generator.hasTag((ModelElement) te, MDFTag.INTERNAL)))
                {
                    // Only booleans that are neither volatile nor lazy go into flag blocks.
                    // Volatile or lazy booleans are written by generateAttribute like any other
                    // type.
                    if (_jmi.isBoolean(((Attribute) te).getType()) && !((Attribute) te).isVolatile() && !_generator.isLazyFeature((Attribute) te))
                    {
                        boolAttrList.add((Attribute) te);
                    }
                    else
                    {
                        generateAttribute((Attribute) te);
                    }
                    // The freezing-point check runs for boolean and non-boolean attributes alike,
                    // and its methods are written at the point where the first tagged attribute is
                    // met.
                    if (_generator.hasTag((ModelElement) te, MDFTag.CONTEXT_FREEZING_POINT))
                    {
                        if (!contextFreezingPointFound)
                        {
                            generateContextFreezingPointMethods((Attribute) te);
                            contextFreezingPointFound = true;
                        }
                        else
                        {
                            throw new GGenException("There is more than one attribute tagged as context freezing point");
                        }
                    }
                }
            }
        }
        // Flag-block booleans are written after every other attribute of every class, so their
        // fields and accessors follow the rest of the output.
        if (!boolAttrList.isEmpty())
        { // multiple boolean
            // attributes
            generateBooleanAttributes(boolAttrList);
        }
        // This call must follow the loop, because localizedAttributes is filled by
        // generateLocalizedAttribute while the attributes are visited.
        generateLocalizedValueObjectAccess();
        // The class-level localization tag's first value names the attribute whose getter yields
        // the language tag string.
        Tag languageTag = _generator.getTag(thisCls, MDFTag.LOCALIZATION_LANGUAGE);
        if (languageTag != null && scope == javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL)
        {
            // a language of the model (MDFLocale): the named attribute holds its language tag
            line("public java.util.Locale mdfGetLanguage()");
            sblock();
            // The tag must carry at least one value, because get(0) on an empty value list throws.
            // The value is turned into a getter call by JMIUtil.getter.
            line("String languageTag = " + JMIUtil.getter(String.valueOf(languageTag.getValues().get(0))) + ";");
            // A null language tag yields a null Locale instead of failing; any other string goes
            // through Locale.forLanguageTag.
            line("return languageTag == null ? null : java.util.Locale.forLanguageTag(languageTag);");
            eblock();
        }
    }

    /**
     * A localizable attribute (tagged localizationPossible) holds its plain value or a localized
     * value (IMDFLocalized) as the value object: the getter answers the value of the primary
     * locale, the setter sets it (mdfSetValue with the primary locale placeholder), the value
     * object accessors read and write the whole value; mdfSetValue and mdfGetValue with a locale
     * reach them through mdfGetValueObject and mdfSetValueObject.
     */
    private void generateLocalizedAttribute(Attribute attr) throws GGenException
    {
        // Recording the attribute here is what later gives it a case in mdfGetValueObject and
        // mdfSetValueObject.
        localizedAttributes.add(attr);
        String constant = NameUtil.getConstantName(_jmi.getName(attr));
        String info = JMIUtil.getAttributeInfoConstant(attr);
        String type = _jmi.type(attr.getType());
        String implType = _jmi.implType((MofClass) attr.getContainer());
        // The value-object accessors are named "get" and "set" plus this name, and the switch
        // cases in generateLocalizedValueObjectAccess rebuild the same names.
        String name = NameUtil.getId1(_jmi.getName(attr)) + "ValueObject";
        cline("generated by " + getClass().getSimpleName() + "#generateLocalizedAttribute");
        // The field is typed Object because it holds either the plain value or the localized value
        // object.
        line("protected Object " + vname(attr) + " = null;");
        // The undo record in generateChangeRecords replays through this Method. It resolves the
        // value-object setter with an Object parameter, so undo restores the whole value object
        // and not only the primary locale.
        line("private static final Method " + vname(attr) + "_setMethod = mdfGetMethod1(" + classLiteralPrefix() + "set" + name + "\", Object.class);");
        line("public final " + type + " " + _jmi.accessor(attr));
        sblock();
        line("return getLocalizedValue(get" + name + "(), PRIMARY_LOCALE_PLACEHOLDER);");
        eblock();
        line("public final void " + _jmi.mutator(attr, type + " value"));
        sblock();
        // String values pass through handleEmptyString before reaching mdfSetValue, matching the
        // other String setters in this writer.
        line("mdfSetValue(" + constant + ", " + (_jmi.isString(attr.getType()) ? "handleEmptyString(value)" : "value") + ", PRIMARY_LOCALE_PLACEHOLDER);");
        eblock();
        line("public final Object get" + name + "()");
        sblock();
        generateShadowArtifactAccessor(implType, "get" + name + "()");
        // Shadow delegation is written before checkExists, so a shadowed object answers before the
        // existence check runs.
        line("checkExists();");
        if (_jmi.isAuthorityCheck())
        {
            // Under authority checking, a caller without read access gets null for the whole value
            // object.
            sif("!hasReadAccess(" + constant + ")");
            line("return null;");
            eif();
        }
        line("return " + vname(attr) + ";");
        generateRelaseTimeSliceLock();
        eblock();
        line("public final void set" + name + "(Object newValue)");
        sblock();
        generateShadowArtifactDelegator(implType, "set" + name + "(newValue)");
        // The read-only guard comes first, so a refused change never reaches the authority check
        // or the change records.
        generateReadOnlyGuard(attr);
        if (_jmi.isAuthorityCheck())
        {
            sif("!hasWriteAccess(" + constant + ")");
            line("return;");
            eif();
        }
        // __saved holds the old value object; smodifierAttribute and generateChangeRecords both
        // refer to that name.
        line("Object __saved = " + vname(attr) + ";");
        smodifierAttribute(info, "__saved", "newValue");
        // equalsSafely decides the change, so an equal new value writes nothing and fires no
        // event.
        sif("!equalsSafely(__saved, newValue)");
        line(vname(attr) + " = newValue;");
        // Passing true makes the event fireLocalizedPropertySet, with a trailing null argument.
        generateChangeRecords(attr, "newValue", true);
        eif();
        emodifierAttribute();
        eblock();
    }

    /** The value objects of the localizable attributes, by feature name. */
    private void generateLocalizedValueObjectAccess()
    {
        // With no localizable attributes no override is written, and the inherited methods stay in
        // force.
        if (localizedAttributes.isEmpty())
        {
            return;
        }
        line("public Object mdfGetValueObject(String feature)");
        sblock();
        // The switch is on the feature name string. Every localizable attribute gets one case, and
        // the default passes unknown names to super, so features of other classes still resolve.
        sswitch("feature");
        for (Attribute attr : localizedAttributes)
        {
            scase("\"" + _jmi.getName(attr) + "\"");
            // ecaseReturn writes the case's return of the value-object getter, so the case needs
            // no break.
            ecaseReturn("get" + NameUtil.getId1(_jmi.getName(attr)) + "ValueObject()");
        }
        sDefaultCase();
        line("return super.mdfGetValueObject(feature);");
        eDefaultCase();
        eswitch();
        eblock();
        line("public void mdfSetValueObject(String feature, Object value)");
        sblock();
        sswitch("feature");
        for (Attribute attr : localizedAttributes)
        {
            scase("\"" + _jmi.getName(attr) + "\"");
            // The set case calls the value-object setter, so the read-only guard, access check and
            // change records written in generateLocalizedAttribute all apply here too.
            line("set" + NameUtil.getId1(_jmi.getName(attr)) + "ValueObject(value);");
            ecase();
        }
        sDefaultCase();
        line("super.mdfSetValueObject(feature, value);");
        eDefaultCase();
        eswitch();
        eblock();
    }

    private void generateBooleanAttributes(List<Attribute> boolAttrList) throws GGenException
    {
        int flagBlockCount = 0;
        int flagIndex = 0;
        // Total non-volatile booleans of the class at this scope minus those written now gives the
        // number of bits already taken by booleans outside this list. The assertion rejects a
        // negative count.
        int numOfBoolAttr = getAllNonVolatileBooleanAttributesCount(thisCls, scope) - boolAttrList.size();
        assertTrue("More attributes will be created than are available.", numOfBoolAttr >= 0);
        // Integer division already rounds down, so Math.floor leaves the value unchanged. For
        // example, with a FLAG_BLOCK_SIZE of 8 and 10 bits already taken, the block is 1 and the
        // first index is 2.
        flagBlockCount = (int) Math.floor(numOfBoolAttr / FLAG_BLOCK_SIZE);
        flagIndex = numOfBoolAttr % FLAG_BLOCK_SIZE;
        for (Attribute attr : boolAttrList)
        {
            // A field is declared only when a fresh block starts at index 0. A partly used block,
            // index above 0, is not declared by this method.
            if (flagIndex == 0)
            {
                // For instance, with block 1 this writes "protected byte _flagBlock1  = 0;", and
                // the name is remembered in createdFlagBlocks.
                line("protected " + byte.class.getCanonicalName() + " " + "_flagBlock" + flagBlockCount + "  = 0;");
                createdFlagBlocks.add("_flagBlock" + flagBlockCount);
            }
            // The block and bit position are registered with the generator per class and
            // attribute, so other writers can address the same bit.
            _generator.putBooleanAttributeBlockInfo(this.thisCls, attr, new Pair<Integer, Integer>(flagBlockCount, flagIndex));
            generateUnitAccessor(attr);
            String initVal = attr.getInitialValue();
            cline(attr.getName());
            // Only the exact initial value "true" sets the bit. Any other value, or null, leaves
            // it at the field's 0.
            if (initVal != null && initVal.equals("true"))
            {
                // The brace block stands at class-member level in the output, so the bit is set in
                // an initializer when the object is created.
                sblock();
                // The OR of a byte and an int shift is an int, so the cast back to byte is needed
                // for the compound assignment to keep its type. For example, index 3 ORs in 8.
                line("_flagBlock" + flagBlockCount + " |= (" + byte.class.getCanonicalName() + ") (1 << " + flagIndex + ");");
                eblock();
            }
            generateBooleanAccessor(attr, flagBlockCount, flagIndex);
            // Only single-valued booleans get a setter. Multi-valued ones get only the accessor
            // and name accessor.
            if (upper(attr) == 1)
            {
                generateBooleanMutator(attr, flagBlockCount, flagIndex);
            }
            flagIndex++;
            // After the last bit of a block the index wraps to 0 and the next block number is
            // used. For example, with a size of 8, index 7 goes to 8, which wraps to block+1,
            // index 0.
            if (flagIndex % FLAG_BLOCK_SIZE == 0)
            {
                flagIndex = 0;
                flagBlockCount++;
            }
            generateNameAccessor(attr);
            // The static Method field written here is what the undo record in
            // generateChangeRecords calls for this attribute.
            generateSetMethodField(attr);
        }
    }

    private void generateBooleanMutator(Attribute attr, int flagBlockCount, int flagIndex)
    {
        // Only single, dual-type booleans get a setter. Volatile ones get setters that throw, and
        // others get a bit-flipping setter.
        if (_jmi.isSingle(attr))
        {
            if (_jmi.isDualType(attr.getType()))
            {
                if (((MOFAttributeImpl) attr).isVolatile())
                {
                    generateScalarDualVolatileMutator(attr);
                    generateObjTypeDualVolatileMutator(attr);
                }
                else
                {
                    generateFlagBlockMutator(attr, flagBlockCount, flagIndex);
                }
            }
        }
    }

    private void generateFlagBlockMutator(Attribute attr, int flagBlockCount, int flagIndex)
    {
        DataType dt = (DataType) _jmi.dereference(attr.getType());
        String cmt = _jmi.scalarType(dt) + " newValue";
        line("public void " + _jmi.mutator(attr, cmt));
        sblock();
        // In this setter the read-only guard is written before shadow delegation, so a read-only
        // refusal happens even for shadowed objects.
        generateReadOnlyGuard(attr);
        generateShadowArtifactAttributeMutator(attr, "newValue");
        if (_jmi.isAuthorityCheck())
        {
            sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            line("return;");
            eif();
        }
        // This expression reads the current bit, for example the block masked with (1<<3). It is
        // used both to fill __saved and in the struct check below.
        String oldBlockValue = _jmi.getBooleanValueFromByte("_flagBlock" + flagBlockCount, "(1<<" + flagIndex + ")");
        // __saved is declared before smodifierAttribute opens its bracket, so it is visible
        // throughout the bracket and to generateChangeRecords.
        line(boolean.class.getCanonicalName() + " __saved = " + oldBlockValue);
        smodifierAttribute(_jmi.getAttributeInfoConstant(attr), "__saved", "newValue");
        // Booleans are compared with !=, so setting the same value leaves the block and all
        // records untouched.
        sif("__saved != newValue");
        // setFlags returns the expression for the block with the masked bit set to newValue, and
        // the assignment replaces the whole byte.
        line("_flagBlock" + flagBlockCount + " = " + _jmi.setFlags("_flagBlock" + flagBlockCount, "(1<<" + flagIndex + ")", "newValue"));
        //zum buffer der autoValueAttributes das auslösen der Berechnung dieses
        // AutoValueAttributes hinzu
        Tag autoIdTag = _generator.getTags(attr).get(MDFTag.AUTO_VALUE_ID);
        if (autoIdTag != null)
        {
            // The call is written inside the change branch, so only an actual change triggers it.
            line("mdfAutoValueIdChanged(" + NameUtil.getConstantName(_jmi.getName(attr)) + ", newValue);");
        }

        if (_jmi.isStruct(attr.getType()))
        {
            sif(oldBlockValue + " != newValue");
            // Only the freeze call's text is written, as a comment line inside the condition.
            cline(oldBlockValue + ".mdfFreeze();");
            eif();
        }

        // false selects firePropertySet for the event, since flag-block booleans are not
        // localized.
        generateChangeRecords(attr, "newValue", false);
        // Propagation to the parent is written last, inside the same change branch as the records.
        generatePropagateChangeMarkerChangeToParent(attr, "newValue");

        eif();
        emodifierAttribute();
        eblock();
    }

    /**
     * Writes what follows a changed value of the attribute (in __saved the old one, newValue the new
     * one as the given expression): the undo record, the container sync, the change log, the
     * modification documentation, the event (of a localized value: for the primary locale) and the
     * marker attributes.
     */
    private void generateChangeRecords(Attribute attr, String newValue, boolean localized)
    {
        // The attribute-info constant identifies the feature in the container sync, change-log and
        // event calls.
        final String info = JMIUtil.getAttributeInfoConstant(attr);
        sif("needUndo()");
        // The undo entry uses the attribute's _setMethod field. That field must already be written
        // for the attribute, by generateSetMethodField or by generateLocalizedAttribute.
        line("logPropertySet(" + vname(attr) + "_setMethod, __saved, " + newValue + ");");
        eif();

        // Container sync code is written only when the generator is set up for container support.
        // The other records are written every time and checked at run time.
        if (_jmi.isGenerateContainerSupport())
        {
            sif(" needContainerSync() ");
            line("syncAttributeChange(" + info + ", __saved, " + newValue + ");");
            eif();
        }

        sif("mdfNeedChangeLog()");
        line("mdfChangeLogAttributeChange(" + info + ", __saved, " + newValue + ");");
        eif();

        // The modification documentation is tied to the class being written, not to the attribute.
        generateModificationDocumentation(this.thisCls);

        sif("needEvent()");
        // For the attribute-info constant INFO this writes "firePropertySet(INFO, __saved,
        // newValue);" or, when localized, "fireLocalizedPropertySet(INFO, __saved, newValue,
        // null);".
        line((localized ? "fireLocalizedPropertySet(" : "firePropertySet(") + info + ", __saved, " + newValue + (localized ? ", null);" : ");"));
        eif();

        // Marker attributes are set after the event, as the last step of the change branch.
        generateSetMarkerAttributes(attr);
    }

    private void generateBooleanAccessor(Attribute attr, int flagBlockCount, int flagIndex) throws GGenException
    {
        // Only single attributes of a dual feature type get an accessor here. Others fall through
        // without one.
        if (_jmi.isSingle(attr) && _jmi.isDualFeatureType(attr))
        {
            if (((MOFAttributeImpl) attr).isVolatile())
            {
                generateSingleVolatileAccessor(attr);
            }
            else
            {
                generateSingleBooleanAccessor(attr, flagBlockCount, flagIndex);
            }
        }
    }

    /**
     * Generates the public accessor of a boolean attribute stored in a flag block
     * and the protected helper method that reads its bit from the flag block.
     */
    private void generateSingleBooleanAccessor(Attribute attr, int flagBlockCount, int flagIndex) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateSingleBooleanAccessor");
        StringBuffer buff = new StringBuffer();
        buff.append("public final ");
        buff.append(_jmi.scalarType((DataType) _jmi.dereference(attr.getType())));
        buff.append(" ");
        buff.append(_jmi.accessor(attr));
        line(buff);

        sblock();
        generateShadowArtifactAccessor(attr);
        line("checkExists();");
        // A return expression chosen by the class's tags replaces the stored bit entirely.
        String retValue = returnValueFromTag(attr);
        if (retValue != null)
        {
            generateDefaultValueReturn(attr);
            line("return " + retValue + ";");
        }
        else if (_jmi.isAuthorityCheck())
        {
            // Without read access, control falls out of the if and returns the attribute's initial
            // value.
            sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            generateDefaultValueReturn(attr);
            line("return " + _jmi.internalBooleanFlagFieldAccessorName(attr) + ";");
            eif();
            String initValue = attr.getInitialValue();
            StringBuffer strB = new StringBuffer();
            processInitValue(attr, initValue, strB);
            // generateFieldDeclaration shows that processInitValue appends an initializer with its
            // semicolon. Everything after the first '=' is reused as the return expression,
            // semicolon included, for example "= false;" becomes "return  false;".
            line("return " + strB.substring(strB.indexOf("=") + 1, strB.length()));
        }
        else
        {
            generateDefaultValueReturn(attr);
            line("return " + _jmi.internalBooleanFlagFieldAccessorName(attr) + ";");
        }

        generateRelaseTimeSliceLock();
        eblock();
        cline("generated by " + getClass().getSimpleName() + "#generateSingleBooleanAccessor");
        // The protected helper reads the raw bit and bypasses shadowing, existence and access
        // checks. generateDefaultValueReturn calls it by name for marker attributes.
        line("protected boolean " + _jmi.internalBooleanFlagFieldAccessorName(attr));
        sblock();
        // The appended empty string is a no-op, and the statement's semicolon is taken to come
        // from the expression returned by getBooleanValueFromByte.
        line("return " + _jmi.getBooleanValueFromByte("_flagBlock" + flagBlockCount, "(1<<" + flagIndex + ")") + "");
        eblock();
    }

    private void generateContextFreezingPointMethods(
            Attribute attribute)
    {
        // Each override delegates to the tagged attribute's own accessor and mutator, so the
        // freezing point is stored in that attribute.
        override();
        line("public boolean mdfCanBeContextFreezingPoint()");
        sblock();
        line("return true;");
        eblock();
        override();
        line("public boolean mdfIsContextFreezingPoint()");
        sblock();
        line("return " + _jmi.accessor(attribute) + ";");
        eblock();
        override();
        line("public void mdfSetContextFreezingPoint(boolean contextFreezingPoint)");
        sblock();
        line(_jmi.mutator(attribute, "contextFreezingPoint") + ";");
        eblock();
        override();
        line("public boolean mdfIsContextFreezingPointAttribute(String attributeName)");
        sblock();
        // Only the exact attribute name matches, and any other name is answered by the superclass.
        sif("\"" + _jmi.getName(attribute) + "\".equals(attributeName)");
        line("return true;");
        eif();
        line("return super.mdfIsContextFreezingPointAttribute(attributeName);");
        eblock();
    }

    private Set<MofClass> notImpl()
    {
        // The instance-level class set is computed by utilNotImpl from the class and the class it
        // extends.
        return utilNotImpl(thisCls, extendedClass(thisCls));
    }

    @Override
    protected void generateAttribute(Attribute attr) throws GGenException
    {
        // A localizable attribute must also be single-valued and non-volatile. It then gets only
        // the value-object code and name accessor, with no unit accessor, field getter or ordinary
        // setter.
        if (_generator.hasTag(attr, MDFTag.LOCALIZATION_POSSIBLE) && upper(attr) == 1 && !((MOFAttributeImpl) attr).isVolatile())
        {
            generateLocalizedAttribute(attr);
            generateNameAccessor(attr);
            return;
        }
        // The order of output is unit accessor, field and getter, accessor, setter, then name
        // accessor.
        generateUnitAccessor(attr);
        generateFeatureGetter(attr);
        generateAccessor(attr);
        // Multi-valued attributes get no setter and change only through the collection returned by
        // their getter.
        if (upper(attr) == 1)
            generateMutator(attr);

        generateNameAccessor(attr);
    }

    private void generateNameAccessor(Attribute attr) throws GGenException
    {
        // Only attributes tagged as name attribute get the methods below.
        if (_generator.hasTag(attr, MDFTag.IS_NAME_ATTRIBUTE))
        {
            // A multi-valued name attribute gets no name accessor. The error is logged and the
            // attribute is skipped without failing the generation.
            if (_jmi.isMultiple(attr))
            {
                Log.errorMessage("array-types cannot be used as of name-attribute {0}#{1}",
                        new Object[]{attr.getContainer().getName(), attr.getName()});
                return;
            }
            // A configuration attribute yields the context-name methods. A version attribute
            // yields refGetElementName and mdfGetFeatureOfNameAttribute. Any other kind only logs
            // an error.
            if (attr.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE)
            {
                override();
                line("public String mdfGetFeatureOfContextNameAttribute()");
                sblock();
                // The name passes through toUnicodeEscaped, so a quote or backslash in it cannot
                // end the string literal early.
                line("return \"" + toUnicodeEscaped(attr.getName()) + "\";");
                eblock();

                override();
                line("public String mdfGetContextName()");
                sblock();
                line("return " + _jmi.getter(_jmi.getName(attr)) + ";");
                eblock();
            }
            else if (attr.getAttributeKind() == AttributeKindEnum.VERSION_ATTRIBUTE)
            {
                cline("generated by " + getClass().getSimpleName() + "#generateNameAccessor");
                line("public String refGetElementName()");
                sblock();
                line("return " + _jmi.getter(_jmi.getName(attr)) + ";");
                eblock();

                cline("generated by " + getClass().getSimpleName() + "#generateNameAccessor");
                line("public String mdfGetFeatureOfNameAttribute()");
                sblock();
                line("return \"" + toUnicodeEscaped(attr.getName()) + "\";");
                eblock();
            }
            else
            {
                Log.errorMessage(
                        "Could not generate name accessor for attribute {0} because attributeKind is not supported!",
                        new Object[]{attr.getName()});
            }
        }
    }

    private void generateUnitAccessor(Attribute attr)
    {
        Tag unitTag = null;
        Tag unitRelationTag = null;
        // The scan stops once both tags are found. Before that, a repeated "unit" or
        // "unitRelation" tag replaces the earlier one, for example unit A, unit B, unitRelation R
        // keeps B.
        for (Tag tag : (List<Tag>) attr.getTag())
        {
            if ("unit".equals(tag.getTagId()))
            {
                unitTag = tag;
                if (unitRelationTag != null)
                    break;
            }
            else if ("unitRelation".equals(tag.getTagId()))
            {
                unitRelationTag = tag;
                if (unitTag != null)
                    break;
            }
        }
        if (unitTag != null)
        {
            cline("generated by " + getClass().getSimpleName() + "#generateUnitAccessor");
            line("public final String unitOf" + NameUtil.uname(attr.getName()) + "()");
            sblock();
            // Only the first value of the unit tag is used, and it must be a String.
            String unitValue = (String) unitTag.getValues().get(0);
            if (unitRelationTag == null)
            {
                cline("relation to unit not defined, just return value from unit tag");
                line("return \"" + toUnicodeEscaped(unitValue) + "\";");
            }
            else
            {
                String unitRelationName = (String) unitRelationTag.getValues().get(0);
                //var name
                String initLine = _jmi.getter(unitRelationName);
                Namespace container = attr.getContainer();
                if (container instanceof Classifier)
                {
                    // The reference is searched in the container and all its supertypes. If it is
                    // missing, the method logs an error and returns the fixed unit instead.
                    Reference ref = findReference((Classifier) container, unitRelationName);
                    if (ref != null)
                    {
                        line("String unitValueFromReference = null;");
                        sif(initLine + " != null");
                        // A non-null referenced object whose name is null still falls back to the
                        // unit tag value in the return below.
                        line("unitValueFromReference = " + initLine + ".getName();");
                        eif();
                        line("return unitValueFromReference != null ? unitValueFromReference" + " : " + "\"" + toUnicodeEscaped(unitValue) + "\";");
                    }
                    else
                    {
                        Log.errorMessage("reference to unit is not found. Class {0}, attribute {1}, tag value {2}",
                                new Object[]{attr.getContainer().getName(), attr.getName(), unitRelationName});
                        cline("reference to unit can''t be found, return value from unit tag");
                        line("return \"" + toUnicodeEscaped(unitValue) + "\";");
                    }
                }
            }
            eblock();
        }
    }

    private Reference findReference(Classifier startClass, String refName)
    {
        // The search is breadth-first over the class and its supertypes, so the match in the
        // nearest class wins. There is no visited set, so a shared supertype is searched once per
        // path.
        List<Classifier> classes = new LinkedList<Classifier>();
        classes.add(startClass);
        while (!classes.isEmpty())
        {
            // Each queued classifier, including the start class, is cast to MofClass, so a
            // classifier of another kind throws ClassCastException.
            MofClass curClass = (MofClass) classes.remove(0);
            classes.addAll(curClass.getSupertypes());
            for (Object cont : curClass.getContents())
            {
                if (cont instanceof Reference && refName.equals(((Reference) cont).getName()))
                {
                    return (Reference) cont;
                }
            }
        }
        return null;
    }

    private String toUnicodeEscaped(String str)
    {
        StringBuffer strb = new StringBuffer(str.length() + 10);
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (Character.isLetterOrDigit(c))
            {
                strb.append(c);
            }
            else
            {
                String hexInt = Integer.toHexString(c);
                strb.append("\\u");
                strb.append("0000".substring(hexInt.length()));
                strb.append(hexInt);
            }
        }
        return strb.toString();
    }

    private void generateMutator(Attribute attr) throws GGenException
    {
        // Optional attributes take precedence. Otherwise only single ones get a setter, and
        // volatile setters always throw.
        if (_jmi.isOptional(attr))
        {
            generateOptionalMutator(attr);
        }
        else if (_jmi.isSingle(attr))
        {
            if (_jmi.isDualType(attr.getType()))
            {
                if (((MOFAttributeImpl) attr).isVolatile())
                {
                    generateScalarDualVolatileMutator(attr);
                    generateObjTypeDualVolatileMutator(attr);
                }
                else
                {
                    generateScalarDualMutator(attr);
                }
            }
            else
            {
                if (((MOFAttributeImpl) attr).isVolatile())
                {
                    generateObjTypeDualVolatileMutator(attr);
                }
                else
                {
                    generateObjTypeUnDualMutator(attr);
                }
            }
        }
    }

    private void generateAccessor(Attribute attr) throws GGenException
    {
        // A multi-valued attribute gets the collection accessor. Single ones are split by
        // optionality, then dual type, then volatility, and anything else gets no accessor.
        if (_jmi.isMultiple(attr))
        {
            generateMultipleAccessor(attr);
        }
        else if (upper(attr) == 1)
        {
            if (_jmi.isOptional(attr))
            {
                generateOptionalAccessor(attr);
            }
            else if (_jmi.isSingle(attr))
            {
                if (_jmi.isDualFeatureType(attr))
                {
                    if (((MOFAttributeImpl) attr).isVolatile())
                    {
                        generateSingleVolatileAccessor(attr);
                    }
                    else
                    {
                        generateSingleAccessor(attr);
                    }
                }
                else
                {
                    if (((MOFAttributeImpl) attr).isVolatile())
                    {
                        generateSingleVolatileNotDualAccessor(attr);
                    }
                    else
                    {
                        generateSingleNotDualAccessor(attr);
                    }
                }
            }
        }
    }

    private void generateSingleVolatileNotDualAccessor(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateSingleNotDualVolatileAttrAccessor");
        StringBuffer buff = new StringBuffer();
        buff.append("public final ");
        buff.append(_jmi.type(attr.getType()));
        buff.append(" ");
        buff.append(_jmi.accessor(attr));
        line(buff);
        sblock();
        line(_jmi.type(attr.getType()) + " res = null;");
        // The volatile value comes from a map the repository keeps per attribute, looked up by
        // this object. A missing map or a null entry falls back to the initial value.
        line(MDFVolatileMap.class.getCanonicalName() + " volatileMap = " + "(" + MDFVolatileMap.class.getCanonicalName()
                + ")repository.checkVolatileAttributeMap(" + NameUtil.getConstantName((attr.getName())) + ");");
        sif("volatileMap != null");
        line("res = " + "(" + _jmi.type(attr.getType()) + ")" + " volatileMap.get(this);");
        eif();
        sif("res == null");
        line("res = " + getInitValueAsObject(attr) + ";");
        eif();
        line("return res;");
        eblock();
    }

    private void generateFeatureGetter(Attribute attr) throws GGenException
    {
        // Multi-valued attributes get a collection field and a lazily wrapped getter. Single ones
        // get a field unless lazy or volatile, with dates stored as five byte fields.
        if (_jmi.isMultiple(attr))
        {
            generateCollectionField(attr);
            generateGetter(attr);
        }
        else if (upper(attr) == 1)
        {
            if (!_generator.isLazyFeature(attr) && !((MOFAttributeImpl) attr).isVolatile())
            {
                if (_jmi.isDate(attr.getType()))
                    generateDateFields(attr);
                else
                    generateFieldDeclaration(attr);
            }
            if (!((MOFAttributeImpl) attr).isVolatile())
                generateSetMethodField(attr);
        }
        else
        {
            // Reached when an attribute is neither multiple nor of upper bound 1. The message
            // carries the bound and the XMI id.
            throw new RuntimeException("unrecognized upper bound: " + this.upper(attr) + " xmi.id: " + attr.getXMIID());
        }
    }

    private void generateCollectionField(Attribute attr)
    {
        _jmi.genCollectionId(attr);
        _jmi.genName(attr);
        cline("generateAssociationEnd check when here ??? Jd 20030807 (2)");
        // The collection field starts as null. generateGetter hands out a fresh wrapper until a
        // first change fills the field.
        sline("protected " + colType(attr) + " " + vname(attr) + " = null; // will be generated in get" + _jmi.getter(_jmi.genName(attr)) + " (4)");
    }

    /**
     * The generated getter returns a fresh wrapper while the field is null; the first change of
     * the wrapper attaches it to the field (mdfSetValueByID). The wrapper's relation info names the
     * attribute; its id is the collection id of the attribute. A value may stand in the lists of
     * many objects (TO_SOURCE_MULTIPLE), so adding one object's values to another's leaves them.
     */
    protected void generateGetter(Attribute attr)
    {
        String relationInfo = MDFRelationInfo.class.getCanonicalName();
        // Under authority checking the restricted wrapper class is used in place of the plain list
        // wrapper.
        String wrapper = (_jmi.isAuthorityCheck() ? MDFRestrictedFeatureListWrapper.class : MDFFeatureListWrapper.class).getCanonicalName();
        // The relation info always has both multiple flags, and TO_TARGET_IS_ORDERED is added only
        // for ordered attributes. The fully qualified attribute name is written into it as a
        // string.
        line("private static final " + relationInfo + " " + vname(attr) + "_RELATION_INFO = new " + relationInfo + "("
                + NameUtil.getConstantName(_jmi.getName(attr)) + ", null, " + relationInfo + ".TO_SOURCE_MULTIPLE | " + relationInfo + ".TO_TARGET_MULTIPLE"
                + (isOrdered(attr) ? " | " + relationInfo + ".TO_TARGET_IS_ORDERED" : "") + ", null, null, \"" + _jmi.getFullyQualifiedName(attr)
                + "\", null, null);");
        line("public " + colType(attr) + " " + _jmi.getter(_jmi.genName(attr)));
        sblock();
        sif(vname(attr) + "== null");
        // Each call made while the field is null builds a new wrapper, so wrappers from separate
        // calls are separate objects.
        line("return new " + wrapper + "(this, " + vname(attr) + "_RELATION_INFO);");
        pelse();
        line("return " + vname(attr) + ";");
        eif();
        eblock();
    }

    private void generateMultipleAccessor(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateMultipleAttrAccessor");
        // The return type is the collection interface chosen for the element type and the
        // attribute.
        String colType = _jmi.javaCollectionInterface(_jmi.type(attr.getType()), attr);
        line("public final " + colType + " " + _jmi.accessor(attr));
        sblock();
        generateShadowArtifactAccessor(attr);
        line("checkExists();");
        // The default-marker check is written before the tag-based return, so a repository default
        // takes precedence over it here.
        generateDefaultValueReturn(attr);
        String retValue = returnValueFromTag(attr);
        if (retValue != null)
        {
            line("return " + retValue + ";");
        }
        else
        {
            line("return " + _jmi.getter(_jmi.genName(attr)) + ";");
        }
        generateRelaseTimeSliceLock();
        eblock();
    }

    private void generateOptionalAccessor(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateOptionalAttrAccessor");
        sline("public final ");

        // For data types, struct, enum and dual types return their object type and other data
        // types their scalar type. Non-data-type attributes always return their object type.
        if (attr.getType() instanceof DataType)
        {
            DataType dt = (DataType) _jmi.dereference(attr.getType());
            if (_jmi.isStruct(dt) || _jmi.isEnum(dt) || _jmi.isDualType(dt))
            {
                print(_jmi.type(dt));
            }
            else
            {
                print(_jmi.scalarType(dt));
            }
        }
        else
        {
            print(_jmi.type(attr.getType()));
        }
        println(" " + _jmi.accessor(attr));
        sblock();
        generateShadowArtifactAccessor(attr);
        line("checkExists();");
        String retValue = returnValueFromTag(attr);
        if (retValue != null)
        {
            generateDefaultValueReturn(attr);
            line("return " + retValue + ";");
        }
        else if (_jmi.isAuthorityCheck())
        {
            // Without read access the getter returns the initial value expression in place of the
            // stored value.
            sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            generateDefaultValueReturn(attr);
            line("return " + vnameValue(attr) + ";");
            eif();
            String initValue = attr.getInitialValue();
            StringBuffer strB = new StringBuffer();
            processInitValue(attr, initValue, strB);
            // As in the boolean accessor, the text after the first '=' of the processed
            // initializer becomes the return expression.
            line("return " + strB.substring(strB.indexOf("=") + 1, strB.length()));
        }
        else
        {
            generateDefaultValueReturn(attr);
            line("return " + vnameValue(attr) + ";");
        }
        generateRelaseTimeSliceLock();
        eblock();
    }

    private void generateSingleVolatileAccessor(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateSingleVolatileAttrAccessor");
        StringBuffer buff = new StringBuffer();
        buff.append("public final ");
        buff.append(_jmi.scalarType((DataType) _jmi.dereference(attr.getType())));
        buff.append(" ");
        buff.append(_jmi.accessor(attr));
        line(buff);
        sblock();
        // This accessor writes no shadow delegation and no existence check, unlike the
        // non-volatile accessors.
        String retValue = returnValueFromTag(attr);
        if (retValue != null)
        {
            generateDefaultValueReturn(attr);
            line("return " + retValue + ";");
        }
        else
        {
            generateDefaultValueReturn(attr);

            // The value is fetched as the object type and returned under the scalar signature.
            line(_jmi.type(attr.getType()) + " res = null;");
            line(MDFVolatileMap.class.getCanonicalName() + " volatileMap = " + "(" + MDFVolatileMap.class.getCanonicalName()
                    + ")repository.checkVolatileAttributeMap(" + NameUtil.getConstantName((attr.getName())) + ");");
            sif("volatileMap != null");
            line("res = " + "(" + _jmi.type(attr.getType()) + ")" + " volatileMap.get(this);");
            eif();
            sif("res == null");
            line("res = " + getInitValueAsObject(attr) + ";");
            eif();
            line("return res;");
        }
        eblock();
    }

    private void generateSingleAccessor(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateSingleAttrAccessor");
        StringBuffer buff = new StringBuffer();
        buff.append("public final ");
        buff.append(_jmi.scalarType((DataType) _jmi.dereference(attr.getType())));
        buff.append(" ");
        buff.append(_jmi.accessor(attr));
        line(buff);
        sblock();
        String initValue = attr.getInitialValue();
        StringBuffer strB = new StringBuffer();
        processInitValue(attr, initValue, strB);
        // The initial expression is computed before the body is written. It is used only as the
        // fallback when read access is denied.
        String initExp = strB.substring(strB.indexOf("=") + 1, strB.length());

        generateShadowArtifactAccessor(attr);
        line("checkExists();");
        String retValue = returnValueFromTag(attr);
        if (retValue != null)
        {
            generateDefaultValueReturn(attr);
            line("return " + retValue + ";");
        }
        else if (_jmi.isAuthorityCheck())
        {
            sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            generateDefaultValueReturn(attr);
            line("return " + vnameValue(attr) + ";");
            eif();
            line("return " + initExp);
        }
        else
        {
            generateDefaultValueReturn(attr);
            line("return " + vnameValue(attr) + ";");
        }

        generateRelaseTimeSliceLock();
        eblock();
    }

    private void generateDefaultValueReturn(Attribute attr) throws GGenException
    {
        // Only an attribute tagged with a DefaultMarker whose marker attribute resolves gets this
        // code. Otherwise nothing is written.
        GenMarkerAttributeTag markerTag = getMarkerTagByMarker(attr, "DefaultMarker");
        if (markerTag != null)
        {
            Attribute markerAttribute = getMarkerAttribute(attr, markerTag);
            if (markerAttribute != null)
            {
                StringBuffer strB = new StringBuffer();
                String initValue = attr.getInitialValue();
                processInitValue(attr, initValue, strB);
                // At run time the default applies only when the repository supports marker
                // attributes and the marker attribute's flag bit is set. A null default falls
                // through to the normal return.
                sif("repository.supportsMarkerAttributes() && " + _jmi.internalBooleanFlagFieldAccessorName(markerAttribute));
                line(Object.class.getCanonicalName() + " expression = " + "repository.getDefaultValue(this, "
                        + NameUtil.getConstantName(_jmi.getName(attr)) + ", " + _jmi.type(attr.getType()) + ".class" + ");");
                sif("expression != null");
                // The repository answers an Object, which convertObjectToExpression turns into the
                // attribute's declared type.
                line("return " + convertObjectToExpression(attr.getType(), "expression") + ";");
                eif();
                eif();
            }
        }
    }

    private void generateSingleNotDualAccessor(Attribute attr) throws GGenException
    {
        cline(" generated by " + getClass().getSimpleName() + "#generateSingleNotDualAttrAccessor");
        Classifier cls = attr.getType();
        StringBuffer strBuff = new StringBuffer();
        // Only the exact property value "false" drops final from the getter. A missing or any
        // other value keeps it final.
        if ("false".equals(this.getGenerator().getProperty("generate.getter.final")))
        {
            strBuff.append("public ");
        }
        else
        {
            strBuff.append("public final ");
        }
        String initValue = attr.getInitialValue();
        StringBuffer strB = new StringBuffer();
        processInitValue(attr, initValue, strB);
        String initExp = strB.substring(strB.indexOf("=") + 1, strB.length());
        // Inner data types return the inner type with a cast from the stored value. Other types go
        // through expandedConvertObjectToExpression, which also takes the lazy flag.
        if (isInnerDataType(attr))
        {
            line("//inner data type");
            String type = _jmi.typeInnerDataType((DataType) cls);
            strBuff.append(type);
            strBuff.append(" ");
            strBuff.append(_jmi.accessor(attr));
            line(strBuff);
            sblock();
            generateShadowArtifactAccessor(attr);
            line("checkExists();");
            String retValue = returnValueFromTag(attr);
            if (retValue != null)
            {
                generateDefaultValueReturn(attr);
                line("return " + retValue + ";");
            }
            else if (_jmi.isAuthorityCheck())
            {
                sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
                generateDefaultValueReturn(attr);
                line("return (" + type + ")" + vnameValue(attr) + ";");
                eif();
                line("return " + initExp);
            }
            else
            {
                generateDefaultValueReturn(attr);
                line("return (" + type + ")" + vnameValue(attr) + ";");
            }
            generateRelaseTimeSliceLock();
            eblock();
        }
        else
        {
            strBuff.append(_jmi.type(cls));
            strBuff.append(" ");
            strBuff.append(_jmi.accessor(attr));
            line(strBuff);
            sblock();
            generateShadowArtifactAccessor(attr);
            line("checkExists();");
            String retValue = returnValueFromTag(attr);
            if (retValue != null)
            {
                generateDefaultValueReturn(attr);
                line("return " + retValue + ";");
            }
            else if (_jmi.isAuthorityCheck())
            {
                sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
                generateDefaultValueReturn(attr);
                line("return " + expandedConvertObjectToExpression(cls, vnameValue(attr), _generator.isLazyFeature(attr)) + ";");
                eif();
                line("return " + initExp);
            }
            else
            {
                generateDefaultValueReturn(attr);
                line("return " + expandedConvertObjectToExpression(cls, vnameValue(attr), _generator.isLazyFeature(attr)) + ";");
            }
            generateRelaseTimeSliceLock();
            eblock();
        }
    }

    private void generateOptionalMutator(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateOptionalAttrMutator");
        Classifier cls = attr.getType();
        String expr = (isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls))
                + " value";
        line("public final void " + _jmi.mutator(attr, expr));
        sblock();
        generateShadowArtifactAttributeMutator(attr, "value");
        // Dates lose their milliseconds and strings pass through handleEmptyString before any
        // comparison, so the stored value is always the normalized one.
        if (_jmi.isDate(attr.getType()))
            line((isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls)) + " newValue" + " = stripMillisFromDate" + "(value);");
        else if (_jmi.isString(attr.getType()))
        {
            line((isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls)) + " newValue" + " = handleEmptyString" + "(value);");
        }
        else
            line((isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls)) + " newValue" + " = value;");

        generateReadOnlyGuard(attr);
        if (_jmi.isAuthorityCheck())
        {
            sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            line("return;");
            eif();
        }

        // __saved holds the stored value before the change, for rich-text cleanup, unreferencing
        // and the records.
        line(scalarOrDualType(attr) + " __saved = " + vnameValue(attr) + ";");
        // The modifier bracket gets the raw argument, while the change test and assignment use the
        // normalized and converted newValue.
        smodifierAttribute(_jmi.getAttributeInfoConstant(attr), "__saved", "value");
        sif(changeCondition(vnameValue(attr), convertObjectToExpression(attr, "newValue"), attr.getType(), _generator
                .isLazyFeature(attr)));

        // A rich text from another outermost package is imported before assignment, so the field
        // never holds the foreign instance.
        importRichText(attr);

        line(vnameAssignment(attr, convertObjectToExpression(attr, "newValue"), false) + ";");

        // bei Bedarf das RichText speichern
        if (_jmi.isRichText(attr.getType()))
        {
            // The new rich text is tied to this object's outermost package and stored, and a
            // replaced old one is marked for cleanup.
            sif(vnameValue(attr) + " != null");
            line(vnameValue(attr) + ".setOutermostPackage(this.mdfGetOutermostPackage());");

            line(vnameValue(attr) + ".storeMDFRichText();");
            eif();
            sif("__saved != null");
            line("__saved.markRichTextAsCandidateForCleanup();");
            eif();
        }

        notifyLinkedValueChanged(attr);

        if (_jmi.isStruct(attr.getType()))
        {
            sif(vname(attr) + " != newValue");
            cline(vname(attr) + ".mdfFreeze();");
            eif();
        }
        // The old value is unreferenced before the new one is referenced. The composite flag
        // decides how the ownership link is handled.
        genUnrefThis(null, "((" + castedType(attr) + ")" + "__saved" + ")", isComposite(attr), name(attr), true);
        genRefThis(null, "((" + castedType(attr) + ")" + ("newValue") + ")", isComposite(attr), name(attr), true, null, null, null, null,
                (("newValue")));
        // The records get the converted new value, matching the form held in the field.
        generateChangeRecords(attr, convertObjectToExpression(attr, "newValue"), false);
        generatePropagateChangeMarkerChangeToParent(attr, "newValue");
        eif();
        emodifierAttribute();
        eblock();
    }

    private void generateScalarDualMutator(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateScalarDualAttrMutator");
        DataType dt = (DataType) _jmi.dereference(attr.getType());
        String cmt = _jmi.scalarType(dt) + " newValue";
        line("public void " + _jmi.mutator(attr, cmt));
        sblock();
        generateShadowArtifactAttributeMutator(attr, "newValue");
        generateReadOnlyGuard(attr);
        if (_jmi.isAuthorityCheck())
        {
            sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            line("return;");
            eif();
        }
        // Here the modifier bracket is opened with the current field value, and __saved is
        // declared inside the change branch, after the test.
        smodifierAttribute(_jmi.getAttributeInfoConstant(attr), vnameValue(attr), "newValue");
        // See changeCondition: dates compare byte fields, strings and rich text use equalsSafely,
        // and other types use !=.
        sif(changeCondition(vnameValue(attr), "newValue", attr.getType(), _generator.isLazyFeature(attr)));
        line(scalarOrDualType(attr) + " __saved = " + vnameValue(attr) + ";");
        line(vnameAssignment(attr, "newValue", false) + ";");
        //zum buffer der autoValueAttributes das auslösen der Berechnung dieses
        // AutoValueAttributes hinzu
        Tag autoIdTag = _generator.getTags(attr).get(MDFTag.AUTO_VALUE_ID);
        if (autoIdTag != null)
        {
            // The call is written inside the change branch, so only an actual change triggers it.
            line("mdfAutoValueIdChanged(" + NameUtil.getConstantName(_jmi.getName(attr)) + ", newValue);");
        }
        notifyLinkedValueChanged(attr);
        if (_jmi.isStruct(attr.getType()))
        {
            sif(vname(attr) + " != newValue");
            cline(vname(attr) + ".mdfFreeze();");
            eif();
        }

        generateChangeRecords(attr, "newValue", false);

        eif();
        emodifierAttribute();
        eblock();
    }

    private void notifyLinkedValueChanged(Attribute attr) throws GGenException
    {
        // Only attributes listed as linked-with targets for their container class name get the
        // notification. The written call needs __saved and newValue to be in scope.
        String className = _jmi.getName(attr.getContainer());
        Set<String> linkedAttributes = _generator.getLinkedWithAttributeTargets().get(className);
        if (linkedAttributes != null && linkedAttributes.contains(_jmi.getName(attr)))
            line("mdfLinkedValueChanged(\"" + className + "\",\"" + _jmi.getName(attr) + "\",__saved,newValue);");
    }

    private void generateScalarDualVolatileMutator(Attribute attr)
    {
        cline("generated by " + getClass().getSimpleName() + "#generateScalarDualVolatileAttrMutator");
        DataType dt = (DataType) _jmi.dereference(attr.getType());
        String cmt = _jmi.scalarType(dt) + " newValue";
        line("public void " + _jmi.mutator(attr, cmt));
        sblock();
        // The setter exists in the written class, but calling it always throws a RuntimeException.
        line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");
        eblock();
    }

    private void generateObjTypeDualVolatileMutator(Attribute attr)
    {
        cline("generated by " + getClass().getSimpleName() + "#generateObjTypeDualVolatileAttrMutator");
        String expr = _jmi.type(attr.getType()) + " newValue";
        line("public final void " + _jmi.mutator(attr, expr));
        sblock();
        line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");
        eblock();
    }

    private void generateObjTypeUnDualMutator(Attribute attr) throws GGenException
    {
        cline("generated by " + getClass().getSimpleName() + "#generateObjTypeUnDualAttrMutator");
        Classifier cls = attr.getType();
        String expr = (isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls))
                + " value";
        line("public final void " + _jmi.mutator(attr, expr));
        sblock();
        generateShadowArtifactAttributeMutator(attr, "value");
        // Dates lose their milliseconds and strings pass through handleEmptyString, the same
        // normalization as the optional setter.
        if (_jmi.isDate(attr.getType()))
            line((isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls)) + " newValue" + " = stripMillisFromDate" + "(value);");
        else if (_jmi.isString(attr.getType()))
        {
            line((isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls)) + " newValue" + " = handleEmptyString" + "(value);");
        }
        else
            line((isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) cls) : _jmi.type(cls)) + " newValue" + " = value;");

        generateReadOnlyGuard(attr);

        if (_jmi.isAuthorityCheck())
        {
            sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attr)) + ")");
            line("return;");
            eif();
        }

        // A non-lazy date is held in five byte fields, so the old value is rebuilt from them with
        // getDateFromByte.
        if (_jmi.isDate(attr.getType()) && !_generator.isLazyFeature(attr))
        {
            line(scalarOrDualType(attr) + " __saved = " + "getDateFromByte(" + vname(attr) + "_0, " + vname(attr) + "_1, " + vname(attr) + "_2, "
                    + vname(attr) + "_3, " + vname(attr) + "_4);");
        }
        else
        {
            line(scalarOrDualType(attr) + " __saved = " + vnameValue(attr) + ";");
        }
        smodifierAttribute(_jmi.getAttributeInfoConstant(attr), "__saved", "value");
        if (_jmi.isDate(attr.getType()) && !_generator.isLazyFeature(attr))
        {
            // With the arguments swapped, this writes "!compareDateWithByteDate(newValue, f_0,
            // f_1, f_2, f_3, f_4)" for a field named f, so the new date is compared against the
            // stored bytes.
            sif(changeCondition("newValue", vname(attr), attr.getType(), false));

            // The new date is split into bytes with getByteFromDate, and the five fields are
            // overwritten one by one.
            line("byte[] bytearr = getByteFromDate" + "(newValue);");
            line(vname(attr) + "_0 = bytearr[0];");
            line(vname(attr) + "_1 = bytearr[1];");
            line(vname(attr) + "_2 = bytearr[2];");
            line(vname(attr) + "_3 = bytearr[3];");
            line(vname(attr) + "_4 = bytearr[4];");
        }
        else
        {
            // Rich-text import happens only on the non-date path, just before the change test and
            // assignment.
            importRichText(attr);

            sif(changeCondition(vnameValue(attr), convertExpressionToObject(attr.getType(), "newValue"), attr.getType(), _generator
                    .isLazyFeature(attr)));
            line(vnameAssignment(attr, convertExpressionToObject(attr.getType(), "newValue"), false) + ";");
        }

        // bei Bedarf das RichText speichern
        if (_jmi.isRichText(attr.getType()))
        {
            sif(vnameValue(attr) + " != null");
            line(vnameValue(attr) + ".setOutermostPackage(this.mdfGetOutermostPackage());");

            line(vnameValue(attr) + ".storeMDFRichText();");
            eif();
            sif("__saved != null");
            line("__saved.markRichTextAsCandidateForCleanup();");
            eif();
        }

        if (_jmi.isStruct(attr.getType()))
        {
            sif(vname(attr) + " != " + convertObjectToExpression(attr, "newValue"));
            cline(vname(attr) + ".mdfFreeze();");
            eif();
        }
        // The old value is unreferenced and the new one referenced inside the change branch, so
        // unchanged values keep their links.
        genUnrefThis(null, "((" + castedType(attr) + ")" + "__saved" + ")", isComposite(attr), name(attr), true);
        genRefThis(null, "((" + castedType(attr) + ")" + ("newValue") + ")", isComposite(attr), name(attr), true, null, null, null, null,
                (("newValue")));

        notifyLinkedValueChanged(attr);
        generateChangeRecords(attr, convertObjectToExpression(attr, "newValue"), false);
        generatePropagateChangeMarkerChangeToParent(attr, "newValue");

        eif();
        emodifierAttribute();
        eblock();
    }

    private String changeCondition(String previous, String current, Classifier attrType, boolean isLazyFeature)
    {
        Classifier dt1 = _jmi.dereference(attrType);
        if (_jmi.isDate(dt1) && !isLazyFeature)
        {
            // For a non-lazy date the current side names the five byte fields. For example,
            // current f gives f_0 through f_4.
            return "!compareDateWithByteDate(" + previous + ", " + current + "_0, " + current + "_1, " + current + "_2, " + current + "_3, " + current
                    + "_4)";
        }
        else if (_jmi.isString(dt1) || _jmi.isRichText(dt1) || _jmi.isDate(dt1) || _jmi.isSimpleDate(dt1))
        {
            // These types are compared with equalsSafely. A lazy date lands here too, because its
            // value is held as an object and not as bytes.
            return "!equalsSafely(" + previous + "," + current + ")";
        }
        else
        {
            // Every other type uses !=, which compares primitives by value and objects by
            // reference.
            return previous + "!= " + current;
        }
    }

    /**
     * Generates code that imports a new rich text value belonging to another outermost package.
     *
     * @param attr Attribute
     */
    private void importRichText(Attribute attr)
    {
        if (_jmi.isRichText(attr.getType()))
        {
            sif("newValue != null && " + "newValue.getOutermostPackage() != null && " + "!this.mdfGetOutermostPackage().equals(newValue.getOutermostPackage())");
            line("newValue = importMDFRichText(newValue);");
            eif();
        }
    }

    private void generateFieldDeclaration(Attribute attr) throws GGenException
    {
        StringBuffer strB = new StringBuffer();
        strB.append("protected ");
        // processInitValue appends the initializer and terminator, so the finished buffer is a
        // complete field declaration.
        strB.append(isInnerDataType(attr) ? _jmi.type(attr) : attributeTypeCreationType(attr));
        strB.append(" ");
        strB.append(vname(attr));
        String initValue = attr.getInitialValue();
        processInitValue(attr, initValue, strB);
        line(strB);
    }

    private void generateDateFields(Attribute attr)
    {
        // The initial value string is turned into a date and then into bytes, and the first five
        // bytes give the initial values of the fields _0 to _4.
        Date date = MDFObjectUtil.convertToDate(attr.getInitialValue());
        byte[] byteArr = MDFObjectUtil.getByteFromDate(date);
        // The readable date is written as a comment only for a non-null date whose time is not 0.
        if (date != null && date.getTime() != 0L)
        {
            cline("initial value: " + MDFObjectUtil.convertToString(date));
        }
        for (int i = 0; i < 5; i++)
        {
            StringBuffer strB = new StringBuffer();
            strB.append("protected ");
            strB.append(isInnerDataType(attr) ? _jmi.type(attr) : attributeTypeCreationType(attr));
            strB.append(" ");
            strB.append(vname(attr) + "_" + i);
            strB.append("=");
            strB.append(byteArr[i]);
            strB.append(";");
            line(strB);
        }
    }

    private void generateSetMethodField(Attribute attr)
    {
        StringBuffer strB = new StringBuffer();
        // Traced through classLiteralPrefix, this writes "private static final Method f_setMethod
        // = mdfGetMethod1(pkg.C.class, \"setF\", T.class);" with the mutator name and the
        // parameter type.
        strB.append("private static final Method " + vname(attr));
        strB.append("_setMethod = mdfGetMethod1(");
        strB.append(classLiteralPrefix());
        strB.append(_jmi.nameOfMutator(attr));
        strB.append("\", ");
        strB.append(isInnerDataType(attr) ? _jmi.type(attr) : scalarOrDualType(attr));
        strB.append(".class);");
        line(strB);
    }

    private String classLiteralPrefix()
    {
        // At classifier level the class-proxy name is used, so nameOfClass gets the suffix
        // "Class".
        String suffix = "";
        if (this.scope == javax.jmi.model.ScopeKindEnum.CLASSIFIER_LEVEL)
        {
            suffix = "Class";
        }
        // The result ends with an opening quote, and the caller must append the method name and
        // its closing quote.
        return _jmi.javaClassPackage(this.thisCls.getContainer()) + "." + _jmi.nameOfClass(getName(this.thisCls), suffix) + ".class, \"";
    }

    private String returnValueFromTag(Attribute attr)
    {
        // Each tag value has the form tagId:expression. A value that does not split into exactly
        // two parts on ':' is skipped, so an expression containing ':' is never used.
        Tag setAttrReturnValueTag = _generator.getTag(attr, MDFTag.SET_ATTRIBUTE_RETURN_VALUE);
        if (setAttrReturnValueTag != null)
        {
            List<String> values = setAttrReturnValueTag.getValues();
            if (values != null)
            {
                for (String keyValue : values)
                {
                    String[] keyValueArr = keyValue.split(":");
                    if (keyValueArr.length == 2)
                    {
                        String multipliedTagId = keyValueArr[0];
                        String returnExpression = keyValueArr[1];
                        // An unknown tag id gives null and the entry is skipped. The first entry
                        // whose tag is on the class, checked through hasTag with true, supplies
                        // the return expression.
                        MDFTag tag = MDFTag.valueOfTagId(multipliedTagId);
                        if (tag != null)
                        {
                            if (_generator.hasTag(thisCls, tag, true))
                            {
                                return returnExpression;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private void generateReadOnlyGuard(Attribute attr)
    {
        // Only attributes tagged read-only get the guard. At run time, unless the repository
        // allows read-only changes, a refusal event fires and the setter returns before any
        // change.
        if (_generator.hasTag(attr, MDFTag.IS_READ_ONLY))
        {
            sif("!repository.isAllowedReadOnlyChange()");
            line("fireRefusedDueToReadOnlyAttributeChange(this," + NameUtil.getConstantName(getName(attr)) + ");");
            line("return;");
            eif();
        }
    }

    public List<String> getCreatedFlagBlocks()
    {
        // The returned list is the live field, filled by generate, so it is complete only after
        // generate has run.
        return createdFlagBlocks;
    }
}
