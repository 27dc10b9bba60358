/*
 * Writes the Java interface "<Name>Class" that acts as the class proxy for one MOF class, opening
 * the output file in the constructor and closing it in a finally block. The body is emitted in a
 * fixed order. First comes a no-argument create method unless the class is abstract, then factory
 * methods for structure and enumeration types nested in the class. Next come classifier-level
 * attributes, references and constants from the class and its supertypes, and last the public
 * classifier-level operations through GenTemplateOperation. Three sets record which inherited
 * elements were already emitted, so one reached through several supertypes appears once.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Attribute;
import javax.jmi.model.Constant;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;

/**
 * Class that represents class proxy factory generator
 */
public final class GenMMClassProxy extends GenMMInterfaceWriter {

    private JMIUtil jmi;
    /**
     * Holds the non-derived, instance-level attributes of the class and all its supertypes,
     * supertypes first and each at most once; it is filled by collectAttributes, called from the
     * constructor.
     */
    private List attrs = new ArrayList(); // to be filled in constructor
    /**
     * These sets record elements already written by generateTemplates. Its recursion visits a
     * shared supertype once per inheritance path, and these sets keep that supertype's members
     * from being emitted twice.
     */
    private HashSet generatedReferences = new HashSet();
    private HashSet generatedAttributes = new HashSet();
    private HashSet generatedConstants = new HashSet();

    public GenMMClassProxy(GenMM parent, MofClass element, JMIUtil jmi) throws IOException, GGenException {
        super(parent, jmi.javaInterfacePackage(element.getContainer()), jmi.nameOfInterface(element) + "Class.java", jmi);
        try {
            this.jmi = jmi;

            prolog();

            line("package " + jmi.javaInterfacePackage(element.getContainer()) + ";");
            println();

            sline("public interface " + jmi.nameOfInterface(element) + "Class ");
            println("extends " + MDF_CLASS + "<" + jmi.type(element) + ">");

            sblock();
            collectAttributes(element);

            if (!element.isAbstract())
                generateCreateMethod(element);
            generateStructAndEnumFactories(element);
            generateTemplates(element);

            generateClassifierOperations(element);

            eblock();
        } finally {
            // close runs even if an emit step throws, so the output file is released on failure
            // too.
            close();
        }
    }

    /**
     * Only operations that are both public and classifier-level are gathered; instance-level or
     * non-public operations are left out of the proxy interface.
     */
    private void generateClassifierOperations(MofClass element) throws IOException {
        Collection classifierOperations = new ArrayList();
        Iterator iter = element.getContents().iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof Operation) {
                Operation op = (Operation) next;
                if (op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS && op.getScope() == ScopeKindEnum.CLASSIFIER_LEVEL) {
                    classifierOperations.add(op);
                }
            }
        }
        // The CommonState is built from this writer's generator, buffer, counter and indent level
        // (_charArray, _iterNum, _indentLevel), so the operation generator starts from the same
        // output state.
        CommonState gState = new CommonState(getGenerator(), jmi, _charArray, _iterNum, _indentLevel);
        new GenTemplateOperation(gState, classifierOperations).generate();
    }

    private void generateCreateMethod(MofClass element) {
        line("public " + jmi.type(element) + " " + GenMMImplClassProxy.nameOfCreateMethod(element) + "();");
    }

    private void generateCreateMethodSignature(MofClass element) {
        String javaIf = jmi.type(element);

        sline("public " + javaIf + " " + GenMMImplClassProxy.nameOfCreateMethod(element) + "(");

        Attribute attr;
        for (int k = 0; k < attrs.size(); k++) {
            attr = (Attribute) attrs.get(k);

            if (isInnerDataType(attr)) {
                DataType t = (DataType) JMIUtil.dereference(attr.getType());
                print(jmi.javaInterfacePackage(t.getContainer().getContainer()) + ".");
                print(getName(attr.getType()));
            } else {
                if (JMIUtil.isOptional(attr)) {
                    print(jmi.type(attr.getType()));
                } else if (JMIUtil.isSingle(attr)) {
                    print(scalarOrDualType(attr));
                } else {
                    print(JMIUtil.javaCollectionInterface(jmi.type(attr.getType()), attr));
                }
            }
            print(" __");
            print(getName(attr));

            if (k != attrs.size() - 1)
                print(", ");
        }
        println(");");
    }

    /**
     * Recurses into supertypes before reading the class's own contents, so inherited attributes
     * come first. The contains check stops an attribute reached through two supertypes from being
     * added twice, and derived or classifier-level attributes are skipped. Example: C extends B
     * extends A, each owning one attribute a, b, c, gives [a, b, c].
     */
    public void collectAttributes(MofClass cls) {
        Collection extents = cls.getSupertypes();
        for (Iterator iterator = extents.iterator(); iterator.hasNext();) {
            collectAttributes((MofClass) iterator.next());
        }
        Iterator it = cls.getContents().iterator();
        Object next;
        while (it.hasNext()) {
            next = it.next();
            if (next instanceof Attribute && !attrs.contains(next)) {
                Attribute attr = (Attribute) next;
                if (!attr.isDerived())
                    if (ScopeKindEnum.CLASSIFIER_LEVEL != attr.getScope())
                        attrs.add(next);
            }
        }
    }

    /**
     * Only types declared directly inside this class are handled, and the package is taken from
     * the type's container's container. A structure with fields f1 and f2 yields "create<Name>(T1
     * f1, T2 f2);", with the comma printed only between fields. An enumeration gets a single
     * String parameter.
     */
    private void generateStructAndEnumFactories(MofClass element) {
        Iterator iter = element.getContents().iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof StructureType) {
                StructureType struc = (StructureType) next;
                List feat = getFields(struc);
                sline("public " + jmi.javaInterfacePackage(struc.getContainer().getContainer()));
                print("." + jmi.nameOfInterface(struc));
                print(" create" + jmi.nameOfInterface(struc) + "(");
                for (int i = 0; i < feat.size(); i++) {
                    StructureField f = (StructureField) feat.get(i);
                    print(jmi.scalarOrObjectType(f.getType()) + " " + getName(f));
                    if (i != feat.size() - 1)
                        print(", ");
                }
                println(");");
            } else if (next instanceof EnumerationType) {
                EnumerationType et = (EnumerationType) next;
                sline("public " + jmi.javaInterfacePackage(et.getContainer().getContainer()));
                print("." + jmi.nameOfInterface(et));
                println(" create" + jmi.nameOfInterface(et) + "(String value);");
            }
        }
    }

    /**
     * Supertypes are processed depth-first before the class's own contents. Attributes and
     * references are emitted only at classifier level, through the inherited generateAttribute and
     * generateReference, while every Constant is emitted regardless of scope. An instance-level
     * attribute is not added to generatedAttributes, so it may be examined again but is never
     * emitted.
     */
    public void generateTemplates(MofClass element) throws GGenException {
        MofClass subclass;
        Iterator iter;
        iter = element.getSupertypes().iterator();
        while (iter.hasNext()) {
            subclass = (MofClass) iter.next();
            generateTemplates(subclass);
        }
        Iterator contents = element.getContents().iterator();
        Object next;
        while (contents.hasNext()) {
            next = contents.next();
            if (next instanceof Attribute && !generatedAttributes.contains(next)) {
                Attribute att = (Attribute) next;
                if (ScopeKindEnum.CLASSIFIER_LEVEL == att.getScope()) {
                    generatedAttributes.add(att);
                    generateAttribute(att);
                }
            }
            else if (next instanceof Reference && !generatedReferences.contains(next)) {
                Reference ref = (Reference) next;
                if (ScopeKindEnum.CLASSIFIER_LEVEL == ref.getScope()) {
                    generatedReferences.add(ref);
                    generateReference(ref);
                }
            } else if (next instanceof Constant && !generatedConstants.contains(next)) {
                Constant c = (Constant) next;
                generatedConstants.add(next);
                String stringValue = c.getValue();
                String constType = jmi.type(c.getType());
                StringBuffer quoted = new StringBuffer();
                // Every line break, quote and backslash is replaced by its escape. A value
                // "a<LF>b" is emitted as the literal "a\nb".
                for (int i = 0; i < stringValue.length(); i++) {
                    char ch = stringValue.charAt(i);
                    if (ch == '\n')
                        quoted.append("\\n");
                    else if (ch == '\r')
                        quoted.append("\\r");
                    else if (ch == '"' || ch == '\\')
                        quoted.append('\\').append(ch);
                    else
                        quoted.append(ch);
                }
                // String constants are emitted as quoted string literals; other types are parsed
                // from the value by their valueOf.
                sline("public final " + constType + " ");
                // The String test accepts both the qualified and the simple type name. For another
                // type T with value 42 the line reads public final T NAME = T.valueOf("42"); where
                // NAME is getName passed through NameUtil.getId3, and the escaped text is used in
                // both forms.
                if ("java.lang.String".equals(constType) || "String".equals(constType)) {
                    print(NameUtil.getId3(getName(c)) + " = \"");
                    println(quoted.toString() + "\";");
                } else {
                    println(NameUtil.getId3(getName(c)) + " = " + constType + ".valueOf(\"" + quoted + "\");");
                }
            }
        }
    }
}
