/*
 * Writes one Java source file per MOF association: a class that extends MDFAssociationImpl and
 * implements the association's JMI interface. The constructor does the whole job in a fixed order:
 * init reads the association's first two ends into fields, the class header is written, then the
 * reflective ref* methods and the typed exists, accessor, add and remove methods are emitted.
 * Every writer reads the fields that init fills, so init must run first. The generated methods
 * find the linked objects by casting an end's object to its implementation class and calling the
 * getter or setter for the opposite end.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Generate Java implementation of MOF Association
 */
public final class GenMMImplAssociation extends GenMMInterfaceWriter {

    /**
     * Filled by findEnds in the order the ends appear in the association's contents. This order
     * decides which object is the first parameter of exists, add and remove, and which is endOne
     * in the ref* methods.
     */
    private AssociationEnd firstEnd = null;
    private AssociationEnd secondEnd = null;
    /**
     * The type names are the JMI interface types used for parameters and instanceof checks in
     * generated code. The variable names come from vname of each end's name and become the
     * generated parameter names.
     */
    private Classifier firstType = null;
    private Classifier secondType = null;
    private String firstTypeName = null;
    private String secondTypeName = null;
    private String firstVarName = null;
    private String secondVarName = null;
    /**
     * Read only by jmiExists, to choose between a collection contains test and an identity
     * comparison.
     */
    private MultiplicityType firstMultiplicity = null;
    private MultiplicityType secondMultiplicity = null;
    /**
     * init sets both flags to true unconditionally, so in practice add, remove and the delegating
     * ref link bodies depend only on the multiplicity checks.
     */
    private boolean bothEndsAccessible;
    private boolean bothEndsMutable;

    private Association association;

    /**
     * Writes the Java class implementing the given MOF association.
     *
     * @param top
     * @param association
     * @param jmiUtil
     * @throws java.io.IOException
     */
    public GenMMImplAssociation(GenMM top,
                         Association association,
                         JMIUtil jmiUtil)
        throws IOException
    {
        // getName is called here, before super returns, so it must be a static helper. The output
        // file name is nameOfClass of that name plus ".java", and it is placed in the Java package
        // of the association's container.
        super(top, jmiUtil.javaClassPackage(association.getContainer()),
              jmiUtil.nameOfClass(getName(jmiUtil, association)) + ".java",
              jmiUtil);

        // The finally closes the output even when a model check throws a RuntimeException partway
        // through, for example for primitive or enumeration ends.
        try {
            this.association = association;

            // Must come before every writer below; otherwise they would read null ends, types and
            // names.
            this.init();
            this.writeClassHeader();
            this.sblock();
            
            // The order of these calls is the order of the methods in the generated class. The
            // class body is bracketed by the sblock above and the eblock after the JMI methods.
            generateConstructors(this.association,"");
            mdfGetInterfaceClass(this.association);
            refBaseObjectMethods(this.association);
            writeRefLinkExists();
            writeRefQueryObject();
            writeRefQueryByName();
            emitRefRemoveLink();
            emitRefAddLink();
            generateJmiMethods(association);
            this.eblock();
        } finally {
            this.close();
        }
    }

    // JMI Methods specific to Association
    // -----------------------------------

    private void emitRefAddLink() {
        // The delegating body is written only when either end is multiple. Otherwise only the
        // signature is written, followed by block().
        if (bothEndsAccessible && bothEndsMutable &&
            (JMIUtil.isMultiple(firstEnd) || JMIUtil.isMultiple(secondEnd))) {
            writeRefAddLinkBody();
        } else {
            line("public final void refAddLink(Object endOne, Object endTwo)");
            block();
        }
    }

    /**
     * Like refAddLink, remove gets a delegating body when either end is multiple.
     */
    private void emitRefRemoveLink() {
        if (bothEndsAccessible && bothEndsMutable &&
            (JMIUtil.isMultiple(firstEnd) || JMIUtil.isMultiple(secondEnd))) {
            writeRefRemoveLinkBody();
        } else {
            // THROWS_NOT_FOUND is appended here as well, so this signature has the same throws
            // clause as the one in writeRefRemoveLinkBody.
            line("public final void refRemoveLink(Object endOne, Object endTwo) "
                 + THROWS_NOT_FOUND);
            block();
        }
    }

    /**
     * exists is always generated. One accessor is generated per direction, and each is skipped
     * when its target end is not navigable. add and remove are written only while both flags are
     * true.
     */
    public void generateJmiMethods(Association association) {
        // emit all JMI methods for an association

        this.jmiExists();

        // emit accessors in both directions
        this.jmiAssociationEndName(firstEnd, secondEnd, association);
        // Swapping the arguments yields the accessor that takes a second-end object and returns
        // the related first-end object or objects.
        this.jmiAssociationEndName(secondEnd, firstEnd, association);

        if (this.bothEndsAccessible && this.bothEndsMutable) {
            this.jmiRemove();
            this.jmiAdd();
        }

    }

    /**
     * Generates modify<Name>(elem, owner, newElem), which replaces elem with newElem inside the
     * owner's collection or single-valued reference for the given end.
     */
    public void jmiModify(String elemType, String elemVar, String ownerType,
                          String ownerVar, MultiplicityType mt, Classifier elemTypeCls,
                          AssociationEnd end) {
        // The leading space in newElemVar is the only separator between elemType and the new
        // parameter name in the signature below.
        String newElemVar = " new" + NameUtil.getId1(elemVar);
        String elemTypeClsImplName = _jmi.implType(elemTypeCls);

        line("public final void modify" + NameUtil.getId1(elemVar) + "("
             + elemType + " " + elemVar + ", " + ownerType + " " + ownerVar
             + ", " + elemType + newElemVar + ")");
        sblock();

        // An ordered end keeps the element's position by using List.set at indexOf. An unordered
        // collection does remove then add. A single end is overwritten through the setter.
        if (JMIUtil.isMultiple(end) && JMIUtil.isOrdered(end)) {
            line("java.util.List list = ((" + elemTypeClsImplName +  ")"
                 + ownerVar + ")." + JMIUtil.getter(_jmi.genName(end)) + ";");
            line("list.set( list.indexOf(" + elemVar + "), " + newElemVar
                 + ");");
        } else if (JMIUtil.isMultiple(end)) {
            line("java.util.Collection set = ((" + elemTypeClsImplName
                 + ")" + ownerVar + ")."
                 + JMIUtil.getter(_jmi.genName(end)) + ";");
            line("set.remove(" + elemVar + ");");
            line("set.add(" + newElemVar + ");");
        } else {
            sline("((" + elemTypeClsImplName + ")" + ownerVar + ")." );
            println(JMIUtil.setter(_jmi.genName(end), newElemVar) + ";");
        }

        eblock();
    }

    /**
     * Generate a method by the name of "exists" with two parameters that
     * tests whether the two objects are linked by the association.
     */
    public void jmiExists() {
        // By default the generated body casts the first object to its implementation class and
        // reads the second end through it.
        String methodSig =    "public final boolean exists("
            + firstTypeName + " " + firstVarName + ", "
            + secondTypeName + " " + secondVarName + ")";
        line(methodSig);
        String firstVar = firstVarName;
        String secondVar = secondVarName;
        AssociationEnd end = secondEnd;
        MultiplicityType mt = secondMultiplicity;
        Classifier elementType = firstType;
        sblock();

        // A primitive or enumeration first type has no implementation class to cast to. The roles
        // are swapped so the second object is navigated through the first end. If both sides are
        // such types, generation stops with an exception.
        if ((firstType instanceof PrimitiveType) ||
            (firstType instanceof EnumerationType)) {

            firstVar = secondVarName;
            secondVar = firstVarName;
            end = firstEnd;
            mt = firstMultiplicity;
            elementType = secondType;
            if ((secondType instanceof PrimitiveType) ||
                (secondType instanceof EnumerationType)) {
                // throw exception for primitive-primitive connection
                throw new RuntimeException(
                                           "generating the association API: both sides of the association are "
                                           + "of type primitive or enumeration (this is not supported in JMI) "
                                           + association.getName());

            }
        }

        String elementImplTypeName = _jmi.implType(elementType);

        // An upper bound of -1 means unbounded. For example, upper -1 or 5 produces
        // getX().contains(other), while upper 1 produces getX() == other, an identity comparison.
        if ((mt.getUpper() == -1) || (mt.getUpper() > 1)) {
            // set or list
            sline("return ((" + elementImplTypeName + ")" + firstVar + ")."
                  + JMIUtil.getter(_jmi.genName(end)));
            println(".contains(" + secondVar + ");");
        } else {
            // single
            sline("return ((" + elementImplTypeName + ")" + firstVar + ")."
                  + JMIUtil.getter(_jmi.genName(end)));
            println(" == " + secondVar + ";");
        }
        eblock();
    }

    /**
     * Generate the accessor that navigates from the given end to the other
     * end. Single ends return the element type, unordered multiple ends a
     * java.util.Collection and ordered multiple ends a java.util.List.
     * Nothing is generated if the other end is not navigable.
     *
     * @param end end whose object is passed to the accessor
     * @param otherEnd end that is navigated to
     * @param assoc
     */
    public void jmiAssociationEndName(AssociationEnd end, AssociationEnd otherEnd,
                               Association assoc) {
        // The accessor's parameter has the type of end, and its return type is derived from
        // otherEnd. The generated name comes from nameOfInterface(otherEnd), which
        // writeQueryForEnd relies on when it calls the accessor by that name.
        Classifier elementTypeCls = otherEnd.getType();
        Classifier roleTypeCls = end.getType();
        // type that is returned for a collection or the original type
        String elementTypeClsName = _jmi.type(elementTypeCls);
        String roleTypeClsName = _jmi.type(roleTypeCls);

        String simpleName        = _jmi.nameOfInterface(otherEnd);
        String filteredRoleName  = _jmi.nameOfInterface(end);

        otherEnd.getMultiplicity();
        end.getMultiplicity();

        // parameter of the accessor, not its return value
        String fullCollectionName = roleTypeClsName + " "
            + vname(filteredRoleName);

        // check for navigable
        if (otherEnd.isNavigable()) {

            // the method names of the returned JMI objects should be something like
            // public java.util.Collection getAttOfEndpoint(MCA.Lib.BasicStack.Filehandle endpoint)
            // return typeOfSelectedEnd getAttOfEndpoint();
            if (JMIUtil.isSingle(otherEnd)) {
                // A single end returns the element type directly, an unordered multiple end
                // returns java.util.Collection, and an ordered multiple end returns
                // java.util.List.
                line("public final " + elementTypeClsName + " "
                     + JMIUtil.getter(simpleName, fullCollectionName));
            } else if (JMIUtil.isMulti(otherEnd) &&
                       !JMIUtil.isOrdered(otherEnd)) {
                // e.g. java.util.Collection in java
                line("public final java.util.Collection "
                     + JMIUtil.getter(simpleName, fullCollectionName));
            } else if (JMIUtil.isMulti(otherEnd) && JMIUtil.isOrdered(otherEnd)) {
                // 1 list: "public java.util.List getAttOfEndpoint()"
                // e.g. java.util.List in java
                line("public final java.util.List "
                     + JMIUtil.getter(simpleName, fullCollectionName));
            } else {
                // Reached only if JMIUtil classifies otherEnd as neither single nor multi.
                throw new RuntimeException();
            }

            sblock();

            // generate JMI Method
            // e.g. for "public final java.util.List getPersons(Person person)" generate
            // return ((org.jmi.doc.api.impl.Organization)person).getOrganizations();

            // java implementation class here
            String roleTypeClsImplName = _jmi.implType(roleTypeCls);
            // The generated body only delegates: it casts the parameter to end's implementation
            // class and returns that object's getter for otherEnd.
            line("return ((" + roleTypeClsImplName + ")"
                 + vname(filteredRoleName)
                 + ")." + JMIUtil.getter(_jmi.genName(otherEnd)) + ";");
            eblock();
        }

    }

    /**
     * Generate the JMI remove method.
     */
    public void jmiRemove() {
        // Exactly one side is updated, chosen in this order: ordered second end, ordered first
        // end, multiple second end, multiple first end, otherwise single on both sides. For
        // example, a single first end with an unordered multiple second end removes the second
        // object from the first object's collection.
        line("public final void remove(" + firstTypeName + " " + firstVarName
             + ", " +  secondTypeName + " " + secondVarName + ")");
        sblock();

        String firstTypeClsImplName = null;
        String secondTypeClsImplName = null;
        if (JMIUtil.isOrdered(secondEnd)) {
            firstTypeClsImplName = _jmi.implType(firstType);
            line("((" + firstTypeClsImplName + ")"
                 + firstVarName + ")." + JMIUtil.getter(_jmi.genName(secondEnd))
                 + ".remove(" +  secondVarName + ");");

        } else if (JMIUtil.isOrdered(firstEnd)) {
            secondTypeClsImplName = _jmi.implType(secondType);
            line("((" + secondTypeClsImplName + ")"
                 + secondVarName + ")."
                 + JMIUtil.getter(_jmi.genName(firstEnd)) + ".remove("
                 +  firstVarName + ");");

        } else if (JMIUtil.isMultiple(secondEnd)) {
            firstTypeClsImplName = _jmi.implType(firstType);
            line("((" + firstTypeClsImplName + ")" + firstVarName + ")."
                        + JMIUtil.getter(_jmi.genName(secondEnd))
                        + ".remove(" +  secondVarName + ");");

        } else if (JMIUtil.isMultiple(firstEnd)) {
            secondTypeClsImplName = _jmi.implType(secondType);
            line("((" + secondTypeClsImplName + ")" + secondVarName
                        + ")." + JMIUtil.getter(_jmi.genName(firstEnd))
                        + ".remove(" +  firstVarName + ");");

        } else {
            // When both ends are single, the link is broken by setting the first end on the second
            // object to a typed null. The cast keeps the setter call unambiguous.
            secondTypeClsImplName = _jmi.implType(secondType);
            line("((" + secondTypeClsImplName + ")" + secondVarName
                            + ")." + JMIUtil.setter(_jmi.genName(firstEnd), "(" + firstTypeName + ") null")
                            + ";");
        }

        eblock();
    }

    /**
     * Generate the JMI add method.
     */
    public void jmiAdd() {
        // Uses the same precedence of end checks as jmiRemove, so add and remove always touch the
        // same side of a given association.
        line("public final void add(" + firstTypeName + " "
             + firstVarName + ", " + secondTypeName + " " + secondVarName
             + ")");
        sblock();
        String firstImplTypeName = _jmi.implType(firstType);
        String secondImplTypeName = _jmi.implType(secondType);

        if (JMIUtil.isOrdered(secondEnd)) {
            sline("((" + firstImplTypeName + ")" + firstVarName + ")."
                  + JMIUtil.getter(_jmi.genName(secondEnd)));
            println(".add(" + secondVarName + ");");
        } else if (JMIUtil.isOrdered(firstEnd)) {
            sline("((" + secondImplTypeName + ")" + secondVarName + ")."
                  + JMIUtil.getter(_jmi.genName(firstEnd)));
            println(".add(" + firstVarName + ");");
        } else if (JMIUtil.isMultiple(secondEnd)) {
            sline("((" + firstImplTypeName + ")" + firstVarName + ")."
                  + JMIUtil.getter(_jmi.genName(secondEnd)));
            println(".add(" + secondVarName + ");");
        } else if (JMIUtil.isMultiple(firstEnd)) {
            sline("((" + secondImplTypeName + ")" + secondVarName + ")."
                  + JMIUtil.getter(_jmi.genName(firstEnd)));
            println(".add(" + firstVarName + ");");
        } else {
            // For single-single links, the first object is stored through the second object's
            // setter for the first end.
            line("((" + secondImplTypeName + ")" + secondVarName
                            + ")." + JMIUtil.setter(_jmi.genName(firstEnd), firstVarName)
                            + ";");
        }

        eblock();
    }

    /**
     * Writes a check that throws a NullPointerException if the variable is null.
     *
     * @param elemVar
     */
    void writeNullCheck(String elemVar) {
        // The generated check throws NullPointerException when the named variable is null at
        // runtime.
        sif(elemVar + " == null");
        line("throw new java.lang.NullPointerException();");
        eif();
    }

    /**
     * Writes a check that throws an InvalidObjectException if the object was removed.
     *
     * @param elemVar
     */
    void writeRemovedCheck(String elemVar) {
        // The generated cast assumes the runtime object is an MDFObjectImpl. A removed object
        // makes the generated code throw InvalidObjectException.
        sif("((" + MDFObjectImpl.class.getCanonicalName() + ")" + elemVar + ").mdfIsRemoved()");
        line("throw new javax.jmi.reflect.InvalidObjectException(" + elemVar + ");");
        eif();
    }

    /**
     * Writes the package line and the class declaration.
     */
    private void writeClassHeader() {
        // The class declaration line ends without a body. The constructor's sblock opens the body
        // after this method returns.
        prolog();
        sline("package ");
        print(_jmi.javaClassPackage(container(association)));
        println(";\n");
        sline("public class ");
        print(_jmi.nameOfClass(name(association)));
        print(" extends " + MDFAssociationImpl.class.getCanonicalName() + " implements ");
        print(_jmi.javaInterfacePackage(container(association)) + ".");
        println(_jmi.nameOfInterface(association));
    }

    /**
     * Finds the first two association ends in the association's contents.
     */
    private void findEnds() {
        // The contents are walked in model order, and each non-end element is skipped.
        Iterator<ModelElement> itc = (Iterator<ModelElement>) this.association.getContents().iterator();

        while (itc.hasNext()) {
            ModelElement elem = itc.next();

            if (elem instanceof AssociationEnd) {
                if (this.firstEnd == null) {
                    this.firstEnd = (AssociationEnd) elem;
                } else {
                    this.secondEnd = (AssociationEnd) elem;

                    // Stops at the second end, so any further ends in the contents are ignored.
                    break;
                }
            }
        }
    }

    /**
     * Collects the ends of the association and their types, names and multiplicities.
     */
    private void init() {
        this.findEnds();

        // Needs two ends. With fewer, firstEnd or secondEnd stays null and these calls throw
        // NullPointerException.
        this.firstType = this.firstEnd.getType();
        this.secondType = this.secondEnd.getType();
        this.firstTypeName = _jmi.type(this.firstType);
        this.secondTypeName = _jmi.type(this.secondType);
        this.firstVarName = vname(getName(firstEnd));
        this.secondVarName = vname(getName(secondEnd));
        this.firstMultiplicity = this.firstEnd.getMultiplicity();
        this.secondMultiplicity = this.secondEnd.getMultiplicity();

        firstEnd.isNavigable();
        secondEnd.isNavigable();
        this.bothEndsAccessible = true;

        this.bothEndsMutable = true;

    }

    /**
     * Generate the refLinkExists method
     */
    private void writeRefLinkExists() {
        // Unlike refAddLink and refRemoveLink, a type mismatch here returns false instead of
        // throwing.
        line("public final boolean refLinkExists(Object endOne, Object endTwo)");
        sblock();
        sif("endOne instanceof " + firstTypeName + " && "
            + "endTwo instanceof " + secondTypeName);
        line("return exists( (" + firstTypeName + ")endOne, (" +
             secondTypeName + ")endTwo );");
        eif();
        line("return false;");
        eblock();
    }

    /**
     * Generate the refQuery method taking the query end as an object.
     */
    private void writeRefQueryObject() {
        // check wether a navigable end has a primitive type
        String primText =
            "a primitive is not allowed to be a navigable end! ";

        // Every check runs before the refQuery signature is written, and each failure is logged
        // and then thrown. A navigable end is rejected when the opposite end's type is primitive
        // here, or an enumeration below, because such a value would have to be the query object.
        if ((this.secondEnd.isNavigable() &&
             this.firstEnd.getType() instanceof PrimitiveType)) {
            String message = primText + this.association.getName() + " "
                + this.secondEnd.getName() + "::" + this.secondEnd;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        }

        if (this.firstEnd.isNavigable() &&
            this.secondEnd.getType() instanceof PrimitiveType) {
            String message = primText + this.association.getName() + " "
                + this.firstEnd.getName() + "::" + this.firstEnd;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        }

        // check wether a navigable end has an enumeration type
        primText =
            "a enum is not allowed to be a navigable end! ";

        if ((this.secondEnd.isNavigable() &&
             this.firstEnd.getType() instanceof EnumerationType)) {
            String message = primText + this.association.getName() + " "
                + this.secondEnd.getName() + "::" + this.secondEnd;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        }

        if (this.firstEnd.isNavigable() &&
            this.secondEnd.getType() instanceof EnumerationType) {
            String message = primText + this.association.getName() + " "
                + this.firstEnd.getName() + "::" + this.firstEnd;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        }

        line("public final java.util.Collection refQuery( Object queryEnd, Object queryObject)");
        sblock();

        // check FirstEnd
        if (this.firstEnd.isNavigable()) {
            // The generated condition passes queryEnd, cast to RefObject, to checkQualifiedName
            // with the end's qualified name expanded as extra arguments.
            sif("checkQualifiedName( (javax.jmi.reflect.RefObject) queryEnd, "
                + _jmi.getQualifiedNameAsParamList(this.firstEnd) + ")");
            this.writeQueryForEnd(this.firstEnd);
            eif();
        }

        // check SecondEnd
        if (this.secondEnd.isNavigable()) {
            sif("checkQualifiedName( (javax.jmi.reflect.RefObject) queryEnd, "
                + _jmi.getQualifiedNameAsParamList(this.secondEnd) + ")");
            this.writeQueryForEnd(this.secondEnd);
            eif();
        }

        // Reached in generated code when queryEnd matches no navigable end.
        line("throw new javax.jmi.reflect.InvalidCallException(null);");
        eblock();
    }

    /**
     * Generate the refQuery method taking the query end by name.
     */
    private void writeRefQueryByName() {
        line("public final java.util.Collection refQuery(String queryEnd, Object queryObject)");
        sblock();

        if (this.firstEnd.isNavigable()) {
            // The name literal is the receiver of equals, so a null queryEnd yields false and the
            // call falls through to the InvalidCallException.
            sif("\"" + this.getName(this.firstEnd) + "\".equals(queryEnd)");
            this.writeQueryForEnd(this.firstEnd);
            eif();
        }

        if (this.secondEnd.isNavigable()) {
            sif("\"" + this.getName(this.secondEnd) + "\".equals(queryEnd)");
            this.writeQueryForEnd(this.secondEnd);
            eif();
        }

        line("throw new javax.jmi.reflect.InvalidCallException(null);");
        eblock();
    }

    /**
     * Writes the query of the given end for a query object of the opposite end's type.
     *
     * @param end
     */
    private void writeQueryForEnd(AssociationEnd end) {
        // The query object must be an instance of the opposite end's type, because it is passed to
        // the accessor that jmiAssociationEndName generated for navigating to this end.
        AssociationEnd opEnd = _jmi.oppositeEnd(end);
        this.getName(opEnd);
        String opType = _jmi.type(opEnd.getType());

        sif("queryObject instanceof " + opType);

        // depending on multiplicity call different methods
        if (JMIUtil.isMultiple(end)) {
            line("return "
                        + JMIUtil.getter(_jmi.nameOfInterface(end), "(" + opType + ")queryObject") + ";");
        } else {
            // A single end's result is wrapped in a one-element list, so refQuery always returns a
            // Collection.
            line("return java.util.Collections.singletonList( "
                 + JMIUtil.getter(_jmi.nameOfInterface(end),
                                  "(" + opType + ")queryObject") + " );");
        }

        eif();
        // Written after the if, so a query object of the wrong type ends in TypeMismatchException.
        line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
    }

    /**
     * Generate the refAddLink method that delegates to add.
     */
    private void writeRefAddLinkBody() {
        // Both arguments are type-checked before add is called, so a wrong argument throws
        // TypeMismatchException instead of a ClassCastException from the cast.
        line("public final void refAddLink(Object endOne, Object endTwo)");
        sblock();

        // check correct types
        sif(" !(endOne instanceof " + this.firstTypeName + ") ");
        line(
                "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
        eif();

        // check correct types
        sif(" !(endTwo instanceof " + this.secondTypeName + ") ");
        line(
                "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
        eif();

        line("add( (" + firstTypeName + ")endOne, (" + secondTypeName
             + ")endTwo);");
        eblock();
    }


    /**
     * Generate the refRemoveLink method that delegates to remove.
     */
    private void writeRefRemoveLinkBody() {
        // The same type checks as refAddLink precede the delegation to remove, and the throws
        // clause matches the short form written by emitRefRemoveLink.
        line("public final void refRemoveLink(Object endOne, Object endTwo) "
             + THROWS_NOT_FOUND);
        sblock();

        // check FirstEnd
        sif(" !(endOne instanceof " + this.firstTypeName + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException( null, null, null );");
        eif();

        // check SecondEnd
        sif(" !(endTwo instanceof " + this.secondTypeName + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException( null, null, null );");
        eif();

        line("remove( (" + firstTypeName + ")endOne, (" + secondTypeName
             + ")endTwo );");
        eblock();
    }

}
