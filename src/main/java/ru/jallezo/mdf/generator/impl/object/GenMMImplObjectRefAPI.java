/*
 * Emits the Java source of the reflective refGetValue, refSetValue and refGetClass methods for one
 * generated object implementation class, along with the refFeatured methods from the base
 * generator. Both get and set walk the class's own contents and dispatch on the feature's
 * qualified name. Anything they do not match falls through to the superclass implementation, so
 * inherited features are served by the parent's generated code. Attributes tagged INTERNAL and
 * classifier-level attributes are always left to that fallback.
 */
package ru.jallezo.mdf.generator.impl.object;

import java.util.Iterator;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class GenMMImplObjectRefAPI extends GenMMImplObject {

    public GenMMImplObjectRefAPI(CommonState globalState, MofClass owner) {
        super(globalState, owner);
    }

    /**
     * Both branches end in rootAbstractMethods, so classes with and without supertypes get the
     * same emitted methods.
     */
    public void generate() {
        if (superTypes(thisCls).size() == 0) {
            rootAbstractMethods();
        } else {
            generateSubtypeMethods();
        }
    }

    private void rootAbstractMethods() {
        generateRefGetValue();
        generateRefSetValue();
        refFeaturedMethods(this.thisCls);
        delegateToEmptyHook();
        generateRefGetClass();
    }

    private void delegateToEmptyHook() {
        emptyHook();
    }

    private void emptyHook() {
        /* EMPTY */
    }

    /**
     * The generated method caches the metaclass in _metaClass on its first call. It looks the
     * metaclass up in the repository by the companion "<Interface>Class" proxy interface, which
     * GenMMClassProxy writes for this class.
     */
    private void generateRefGetClass() {
        line("public " + REF_CLASS + " refGetClass()");
        sblock();
        sif("_metaClass == null");
        line("_metaClass = (" + MDF_CLASS + ")repository.getMetaObject( " + _jmi.javaInterfacePackage(thisCls.getContainer()) + "." + _jmi.nameOfInterface(thisCls) + "Class.class );");
        eif();
        line("return _metaClass;");
        eblock();
    }

    /**
     * Emits one branch of the refSetValue if/else chain for a reference, writing through the
     * referenced end's generated accessor names. A multi-valued end goes through collectionSetting
     * with the value cast to Collection; a single end goes through the setter with a cast to the
     * referenced type.
     */
    private void emitReferenceSetting(Reference ref) {
        pelseIf(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(ref) + " )");
        if (JMIUtil.isMultiple(ref)) {
            line("collectionSetting(" + JMIUtil.getter(_jmi.genName(ref.getReferencedEnd())) + ", (java.util.Collection)value);");
        } else {
            String type = _jmi.type(ref.getType());
            line(JMIUtil.setter(_jmi.genName(ref.getReferencedEnd()), "(" + type + ") value") + ";");
        }
        eif();
        // The trailing "else " lets the next branch, or the closing block with the super call,
        // attach to this one.
        sline("else ");
    }

    /**
     * Same pattern as for references, but a single-valued attribute is set through its mutator
     * with a cast to the attribute's Java type.
     */
    private void emitAttributeSetting(Attribute attr) {
        pelseIf(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(attr) + " )");
        if (JMIUtil.isMultiple(attr)) {
            line("collectionSetting(" + JMIUtil.getter(_jmi.genName(attr)) + ", (java.util.Collection)value);");
        } else {
            String type = _jmi.type(attr);
            line(JMIUtil.mutator(attr, "(" + type + ") value") + ";");
        }

        eif();
        sline("else ");
    }

    /**
     * The generated body is a chain of if/else branches, one per settable feature. The
     * unconditional block emitted after the loop becomes the final else and passes unmatched
     * features to super.refSetValue; with no settable features the body is just that block.
     */
    private void generateRefSetValue() {
        line("public void refSetValue(" + REF_OBJECT + " feature, Object value)");
        sblock();
        sline();
        Iterator features = thisCls.getContents().iterator();
        Object next;
        while (features.hasNext()) {
            next = features.next();
            // Only instance-level attributes without the INTERNAL tag get a branch here, while
            // every Reference in the contents does.
            if (isInstanceLevelAttribute(next) && !_generator.hasTag((ModelElement) next, MDFTag.INTERNAL)) {
                emitAttributeSetting((Attribute) next);
            } else if (next instanceof Reference) {
                emitReferenceSetting((Reference) next);
            }
        }
        println();
        sblock();
        line("super.refSetValue( feature, value  );");
        eblock();
        eblock();
    }

    /**
     * Unlike refSetValue, each feature gets an independent if that returns, so no else chaining is
     * needed. The final super.refGetValue call is reached only when no qualified name matched.
     */
    private void generateRefGetValue() {
        line("public Object refGetValue(" + REF_OBJECT + " feature)");
        sblock();
        Iterator features = thisCls.getContents().iterator();
        Object next;
        while (features.hasNext()) {
            next = features.next();
            if (isInstanceLevelAttribute(next)) {
                Attribute attr = (Attribute) next;
                if (_generator.hasTag(attr, MDFTag.INTERNAL))
                    continue;

                sif(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(attr) + ")");
                // Dual-type values are returned exactly as the accessor yields them, single or
                // collection alike; any other type has its accessor expression passed through
                // convertExpressionToAutoBoxedObject before it is returned.
                if (JMIUtil.isDualType(attr.getType()) && !JMIUtil.isCollection(attr))
                    line("return " + JMIUtil.accessor(attr) + ";");
                else if (JMIUtil.isDualType(attr.getType()) && JMIUtil.isCollection(attr))
                    line("return " + JMIUtil.accessor(attr) + ";");
                else {
                    String string = convertExpressionToAutoBoxedObject(attr.getType(), JMIUtil.accessor(attr));
                    line("return " + string + ";");
                }
                eif();
            }
            if (next instanceof Reference) {
                Reference ref = (Reference) next;
                sif(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList(ref) + ")");
                line("return " + JMIUtil.accessor(ref) + ";");
                eif();
            }
        }
        line("return super.refGetValue(feature);");
        eblock();
    }

    private void generateSubtypeMethods() {
        rootAbstractMethods();
    }
}
