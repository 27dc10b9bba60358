/*
 * Writes the Java source of the JMI interface for one MofClass and closes the file. The
 * constructor drives every step in a fixed order: package line, class comment, interface header, a
 * CLASS_NAME constant, then members, public instance-level operations, an mdfClone method and
 * accessors for linked attributes. Member generation also writes a separate exception file for
 * each MofException in the class, emits feature constants (attribute and relation infos), and then
 * attribute and reference methods. The two attribute hooks at the end override the superclass and
 * decide which getters and setters appear. All writing goes through the inherited
 * line/print/sblock/eblock output.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.mdf.ICloneEnvironment;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * This class creates an interface for a class.
 *
 */
public final class GenMMObject extends GenMMInterfaceWriter {
  /**
   * Set in the constructor right after the superclass call; the header, operation, clone and
   * constant writers all read it, so it must be assigned before any of them run.
   */
  private JMIUtil jmi;

  /**
   * The GenMMObject constructor creates an interface for a class.
   * @param generator
   * @param clazz
   * @param jmi
   * @throws IOException
   * @throws GGenException
   */
  public GenMMObject(final GenMM generator, final MofClass clazz, final JMIUtil jmi) throws IOException, GGenException {
    // The output file is named after the interface, so a class whose interface name is Foo is
    // written to Foo.java in the interface package of the class's container.
    super(generator, jmi.javaInterfacePackage(clazz.getContainer()),
      jmi.nameOfInterface(clazz) + ".java", jmi);

    try {
      // Assigned first inside the try, because the helper methods called below read this field
      // rather than the parameter.
      this.jmi = jmi;

      final String name = jmi.nameOfInterface(clazz);

      // The prolog goes out before the package line, so it ends up at the top of the generated
      // file.
      prolog();

      line("package " + jmi.javaInterfacePackage(clazz.getContainer()) + ";");
      println();
      writeComment(clazz);
      writeInterfaceHeader(clazz);

      sblock();
      // The constant holds the model name of the class, which is not necessarily the generated
      // interface name.
      line("public final static String CLASS_NAME = \"" + clazz.getName() + "\";");

      // This order fixes the member order in the generated interface: fields and references, then
      // operations, then mdfClone, then the linked getters.
      generateMembers(clazz);
      generateOperations(clazz);
      writeCloneMethod(clazz);
      writeLinkedAccessors(clazz);

      eblock();
    } finally {
      // Closing in finally releases the output file even when generation throws IOException or
      // GGenException part way.
      close();
    }
  }
  
  /**
   * Only attributes tagged LINKED_WITH get a method; for each, the name is "mdfGetLinked" followed
   * by NameUtil.getId1 of the attribute name, and the return type is always MDFObject.
   */
  private void writeLinkedAccessors(final MofClass clazz) {
    // the link getter returns a single instance object, so a getter is enough.
    final List<ModelElement> contents = clazz.getContents();
    for (final ModelElement element : contents) {
      if (element instanceof Attribute) {
        final Attribute attr = (Attribute) element;
        if (_generator.hasTag(element, MDFTag.LINKED_WITH)) {
          final String methodName = "mdfGetLinked" + NameUtil.getId1(attr.getName());
          line("public ru.jallezo.mdf.ext.MDFObject " + methodName + "();");
        }
      }
    }
  }
  
  private void writeCloneMethod(final MofClass clazz) {
    final String nameOfInterface = jmi.nameOfInterface(clazz);
    // For an interface named Foo this writes "public <ICloneResult><? extends Foo>
    // mdfClone(<ICloneEnvironment> environment);", using the canonical names of both library
    // types, so the clone result is typed to the generated interface.
    line("public " 
        + ICloneResult.class.getCanonicalName() + "<? extends " + nameOfInterface 
        + "> mdfClone("
        + ICloneEnvironment.class.getCanonicalName() + " environment"
        + ");"
        );
  }

  /**
   * Only operations that are both public and instance-level are handed to the template; private or
   * classifier-level operations get no interface method.
   */
  private void generateOperations(final MofClass clazz) throws IOException {
    final Collection operations = new ArrayList();
    for (Iterator iter = clazz.getContents().iterator(); iter.hasNext();) {
      final Object object = iter.next();
      if (object instanceof javax.jmi.model.Operation) {
        javax.jmi.model.Operation operation = (javax.jmi.model.Operation) object;
        if (operation.getVisibility() == javax.jmi.model.VisibilityKindEnum.PUBLIC_VIS
            && operation.getScope() == javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL) {
          operations.add(operation);
        }
      }
    }
    // The template gets this writer's character array, iteration counter and indent level, so it
    // continues writing into the same output at the current indentation.
    final CommonState state = new CommonState(getGenerator(), jmi, _charArray, _iterNum, _indentLevel);
    final GenTemplateOperation templateOperation = new GenTemplateOperation(state, operations); 
    templateOperation.generate();
  }

  private void writeInterfaceHeader(final MofClass clazz) {
    // The first flag is true when the class itself is a MofFile; the second records whether a
    // supertype already is one, so that the file base interface is not added twice.
    boolean inheritsFromClass = clazz instanceof MofFile;
    boolean supertypeIsFile = false;
    final String nameOfInterface = jmi.nameOfInterface(clazz);
    // sline starts the header without ending the line; the println at the end of this method
    // finishes it after all supertypes and extra interfaces are printed.
    sline("public interface " + nameOfInterface + " extends ");

    final List supertypes = clazz.getSupertypes();

    // With supertypes, each one's Java type is listed, separated by commas; only this branch adds
    // the reuse-unit interfaces from the class's tags.
    if (supertypes.iterator().hasNext()) {
      boolean isFirst = true;
      for (Iterator iterator = supertypes.iterator(); iterator.hasNext();) {
        final MofClass type = (MofClass) iterator.next();
        if (type instanceof MofFile) {
          supertypeIsFile = true;
        }

        if (isFirst) {
          isFirst = false;
        } else {
          print(", ");
        }
        print(jmi.type(type));
      }

      // Example: for a MofFile class with a single supertype A that is not a file, the header
      // becomes "extends A, " followed by the gen.name.interface.file property.
      if (inheritsFromClass && supertypeIsFile == false) {
        if (isFirst == false) {
          print(", ");
        }
        print((String)getGenerator().getProperties().get("gen.name.interface.file"));
      }
      
      // Each reuse-unit tag adds its matching ext interface after a comma; any other tag matches
      // no case and adds nothing.
      final Collection tags = MDFObjectUtil.getMDFTags(clazz);
      for (Iterator iter = tags.iterator(); iter.hasNext();) {
        MDFTag element = (MDFTag) iter.next();
        switch (element) {
        case RU_CORE_INTEGRATION:
          print(", " + MDFReuseUnitCoreIntegration.class.getCanonicalName());
          break;
        case RU_BOUNDARY_INTEGRATION:
          print(", " + MDFReuseUnitBoundaryIntegration.class.getCanonicalName());
          break;
        case RU_AGGREGATION_CONTAINER:
          print(", " + MDFReuseUnit.class.getCanonicalName());
          break;
        case RU_CORE_INTEGRATION_OWNER:
          print(", " + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName());
          break;
        case RU_BOUNDARY_INTEGRATION_OWNER:
          print(", " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName());
          break;
        }
      }
    } else {
      // Without supertypes, the class extends just one base interface from the generator
      // properties: the file interface for a MofFile, the object interface otherwise.
      if (inheritsFromClass) {
        print((String)getGenerator().getProperties().get("gen.name.interface.file"));
      } else {
        print((String)getGenerator().getProperties().get("gen.name.interface.object"));
      }
    }
    // Checked after both branches, so a class tagged LOCALIZATION_LANGUAGE also extends MDFLocale
    // whether it has supertypes or not.
    if (_generator.hasTag(clazz, MDFTag.LOCALIZATION_LANGUAGE)) {
      print(", " + MDFLocale.class.getCanonicalName());
    }

    println();
  }

  private void generateMembers(final MofClass clazz) throws IOException, GGenException {
    final List references = new ArrayList();
    final List fields = new ArrayList();

    for (final Iterator i = clazz.getContents().iterator(); i.hasNext();) {
      final ModelElement element = (ModelElement) i.next();

      // An exception is not written into this interface; it gets its own file named after its
      // interface name plus "Exception.java". That file goes in the package of its container when
      // the container is a MofPackage, otherwise in the package one container level higher.
      if (element instanceof MofException) {
        String outdir;
        if (element.getContainer() instanceof MofPackage) {
          outdir = jmi.javaInterfacePackage(element.getContainer());
        } else {
          outdir = jmi.javaInterfacePackage(element.getContainer().getContainer());
        }

        final String name = jmi.nameOfInterface(element);
        final String filename = name + "Exception.java";
        final GenTemplateException generator = new GenTemplateException(getGenerator(), jmi, (MofException) element, outdir, filename);
        generator.generate();
        
      } else if (element instanceof Reference) {
        // hold references for later
        references.add((Reference) element);
      } else if (element instanceof Attribute) {
        final Attribute attr = (Attribute) element;
        // Attributes tagged INTERNAL are skipped here, and generateFeatureConstants also gives
        // them no constants.
        if (!_generator.hasTag(attr, MDFTag.INTERNAL)) {
          // Marker attributes are written at once, so their methods come before the feature
          // constants; all other attributes are held back until after the constants.
          if (_generator.hasTag(attr, MDFTag.MARKER_ATTRIBUTE)) {
            line("// attribute : " + getName(attr) + " generated in " + getClass().getCanonicalName() + "#generateMethods");
            generateAttribute(attr);
          } else {
            // hold attributes for later
            fields.add(attr);
          }
        }
      }
    }

    // Placed after the first pass, so the constants follow the marker attribute methods and come
    // before the remaining attributes and references.
    generateFeatureConstants(clazz);

    // remaining attributes first, then references
    for (final Iterator iter = fields.iterator(); iter.hasNext();) {
      final Attribute attr = (Attribute) iter.next();
      line("// attribute : " + getName(attr) + " generated in " + getClass().getCanonicalName() + "#generateMethods");
      generateAttribute(attr);
    }
    for (Iterator iter = references.iterator(); iter.hasNext();) {
      Reference ref = (Reference) iter.next();
      line("// reference : " + getName(ref) + " generated in " + getClass().getCanonicalName() + "#generateMethods");
      generateReference(ref);
    }
    
  }
  
  /**
   * The feature constants of the class: for each own attribute its name (in format 3) and its
   * attribute info (X_ATTRIBUTE_INFO, with the attribute's tags; an auto value is flagged so); for
   * each association end at this class, the name of the other end and the relation info towards it
   * (X_RELATION_INFO), whose id is the collection id of that end. The first end of an association makes the info towards the second end; the info
   * towards the first end is its opposite.
   */
  private void generateFeatureConstants(final MofClass clazz) {
    // For each non-internal attribute, a name constant and an MDFAttributeInfo constant are
    // written. The value class is the type plus "Enum" for enums, the object wrapper for dual
    // types and the plain Java type otherwise. A null attribute kind falls back to
    // VERSION_ATTRIBUTE.
    final String attributeInfo = MDFAttributeInfo.class.getCanonicalName();
    for (final Object element : clazz.getContents()) {
      if (!(element instanceof Attribute) || _generator.hasTag((Attribute) element, MDFTag.INTERNAL)) {
        continue;
      }
      final Attribute attr = (Attribute) element;
      final String name = getName(attr);
      line("public final static String " + NameUtil.getConstantName(name) + " = \"" + name + "\";");
      final Classifier type = JMIUtil.dereference(attr.getType());
      final String valueType = JMIUtil.isEnum(type) ? jmi.type(type) + "Enum"
          : JMIUtil.isDualType(type) ? JMIUtil.objectPrimitiveType(type) : jmi.type(type);
      final AttributeKindEnum kind = attr.getAttributeKind() != null ? (AttributeKindEnum) attr.getAttributeKind()
          : AttributeKindEnum.VERSION_ATTRIBUTE;
      final boolean autoValue = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CHECKOUT) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION)
          || _generator.hasTag(attr, MDFTag.AUTO_VALUE_ID) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
      // Example: an attribute "name" of class Person with no tags yields "new MDFAttributeInfo(0,
      // \"name\", \"Person\", null, <type>.class, AttributeKindEnum.<kind>, null,
      // java.util.Collections.emptySet())", with canonical names. Any of the four auto-value tags
      // ORs in AUTO_VALUE_ATTRIBUTE.
      line("public final static " + attributeInfo + " " + JMIUtil.getAttributeInfoConstant(attr) + " = new " + attributeInfo
          + "(" + (_generator.hasTag(attr, MDFTag.LOCALIZATION_POSSIBLE) ? attributeInfo + ".LOCALIZATION_POSSIBLE" : "0")
          + (autoValue ? " | " + attributeInfo + ".AUTO_VALUE_ATTRIBUTE" : "") + ", \"" + name + "\", \"" + clazz.getName() + "\", null, " + valueType + ".class, "
          + AttributeKindEnum.class.getCanonicalName() + "." + kind.name() + ", null, " + tags(attr) + ");");
    }
    final String relationInfo = MDFRelationInfo.class.getCanonicalName();
    // the infos made here come first: where both ends of an association are at this class, the
    // opposite of the one made here is initialized after it
    for (final boolean made : new boolean[] { true, false }) {
      for (final Object element : JMIUtil.elementsByType(clazz)) {
        if (!(element instanceof AssociationEnd)) {
          continue;
        }
        final AssociationEnd thisEnd = (AssociationEnd) element;
        final AssociationEnd otherEnd = JMIUtil.oppositeEnd(thisEnd);
        // The pass is chosen by the end's order in its association. Example: with contents [A, B],
        // at A's class index 0 < 1, so the first pass builds the info towards B. At B's class, 1 <
        // 0 is false, so the second pass writes the opposite of that info.
        if (made != thisEnd.getContainer().getContents().indexOf(thisEnd) < thisEnd.getContainer().getContents().indexOf(otherEnd)) {
          continue;
        }
        final String name = getName(otherEnd);
        line("public final static String " + NameUtil.getConstantName(name) + " = \"" + name + "\";");
        sline("public final static " + relationInfo + " " + JMIUtil.getRelationInfoConstant(otherEnd) + " = ");
        if (made) {
          // Arguments in order: other end name, this end name, this end's SOURCE flags OR the
          // other end's TARGET flags, the other end's type class, this interface class, the other
          // end's fully qualified name, then the tags of the other end and of this end.
          println("new " + relationInfo + "(\"" + name + "\", \"" + getName(thisEnd) + "\", "
              + relationFlags(thisEnd, "SOURCE") + " | " + relationFlags(otherEnd, "TARGET") + ", " + jmi.type(otherEnd.getType())
              + ".class, " + jmi.type(clazz) + ".class, \"" + jmi.getFullyQualifiedName(otherEnd) + "\", " + tags(otherEnd) + ", "
              + tags(thisEnd) + ");");
        } else {
          // Reuses the info built at the first end's class through getOppositeRelationInfo, so
          // both directions of one association share a single definition.
          println(jmi.getRelationInfoFullyQualified(otherEnd, thisEnd) + ".getOppositeRelationInfo();");
        }
      }
    }
  }

  /** The flags of MDFRelationInfo that the end gives, as the end at the source or at the target. */
  private String relationFlags(final AssociationEnd end, final String side) {
    // The prefix is, for example, MDFRelationInfo.TO_SOURCE_. The builder starts at "0", so an end
    // with no flags still gives the valid expression "(0)".
    final String prefix = MDFRelationInfo.class.getCanonicalName() + ".TO_" + side + "_";
    final StringBuilder flags = new StringBuilder("0");
    if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
      flags.append(" | ").append(prefix).append("IS_COMPOSITE");
    }
    if (JMIUtil.isMultiple(end)) {
      flags.append(" | ").append(prefix).append("MULTIPLE");
    }
    if (JMIUtil.isOrdered(end)) {
      flags.append(" | ").append(prefix).append("IS_ORDERED");
    }
    // HAS_UPPER_BOUND is added only for a multiple end whose upper bound is not -1. Example:
    // multiplicity 0..5 gives MULTIPLE and HAS_UPPER_BOUND, while 0..* gives MULTIPLE alone.
    if (JMIUtil.isMultiple(end) && end.getMultiplicity().getUpper() != -1) {
      flags.append(" | ").append(prefix).append("HAS_UPPER_BOUND");
    }
    if (_generator.hasTag(end, MDFTag.TYPE_OF)) {
      flags.append(" | ").append(prefix).append("IS_TYPE_OF");
    }
    return "(" + flags + ")";
  }

  /** The MDF tags of the element as a Java expression (a set of MDFTag). */
  private String tags(final ModelElement element) {
    final StringBuilder result = new StringBuilder();
    for (final MDFTag tag : _generator.getTags(element).keySet()) {
      result.append(result.length() == 0 ? "" : ", ").append(MDFTag.class.getCanonicalName()).append('.').append(tag.name());
    }
    // An element without tags gets Collections.emptySet(); otherwise the tags appear in
    // EnumSet.of(...) in the key order of the tag map returned by the generator.
    return result.length() == 0 ? "java.util.Collections.emptySet()" : "java.util.EnumSet.of(" + result + ")";
  }

  /**
   * Overwrites the inherited method <code>generateAttrMutator<code>.
   * This generates an interface method for the Attribute requested.
   * In this case simple field.
   * @param outer
   * @param multiplicityType
   * @param type
   */
  @Override
  protected void generateAttrMutator(final Attribute outer, final MultiplicityType multiplicityType, final String type) {
    // A setter is written only for single-valued, instance-level attributes. Optional ones take
    // the given type; required dual-typed ones take the primitive scalar type; other required ones
    // take the given type. A multi-valued attribute gets no setter here.
    if (multiplicityType.getUpper() == 1 && ScopeKindEnum.INSTANCE_LEVEL == outer.getScope()) {
      if (JMIUtil.isOptional(outer)) {
        final String param = type + " newValue";
        writeComment(outer);
        line("public void " + JMIUtil.mutator(outer, param) + ";");
      } else if (JMIUtil.isSingle(outer)) {
        if (JMIUtil.isDualType(outer.getType())) {
          final String param = JMIUtil.scalarType((DataType) JMIUtil.dereference(outer.getType())) + " newValue";
          writeComment(outer);
          line("public void " + JMIUtil.mutator(outer, param) + ";");
        } else {
          final String param = type + " newValue";
          writeComment(outer);
          line("public void " + JMIUtil.mutator(outer, param) + ";");
        }
      }
    }
  }

  /**
   * Overwrites the inherited method <code>generateAttrAccessor<code>.
   * @param outer attribute
   * @param multiplicityType
   * @param type
   */
  @Override
  protected void generateAttrAccessor(final Attribute outer, final MultiplicityType multiplicityType, final String type) {
    // Classifier-level attributes get no getter. Multi-valued ones return the collection interface
    // built from the type and multiplicity. Single-valued ones follow the same optional, dual-type
    // and plain choice as the setter, so a dual-typed required attribute's getter returns the
    // primitive scalar type.
    if (ScopeKindEnum.CLASSIFIER_LEVEL == outer.getScope()) {
      return;
    }
    if (JMIUtil.isMultiple(outer)) {
      final String ctype = JMIUtil.javaCollectionInterface(type, multiplicityType);
      writeComment(outer);
      line("public " + ctype + " " + JMIUtil.accessor(outer) + ";");
    } else if (multiplicityType.getUpper() == 1) {
      if (JMIUtil.isOptional(outer)) {
        writeComment(outer);
        line("public " + type + " " + JMIUtil.accessor(outer) + ";");
      } else if (JMIUtil.isSingle(outer)) {
        if (JMIUtil.isDualType(outer.getType())) {
          writeComment(outer);
          line("public " + JMIUtil.scalarType((DataType) JMIUtil.dereference(outer.getType())) + " " + JMIUtil.accessor(outer) + ";");
        } else {
          writeComment(outer);
          line("public " + type + " " + JMIUtil.accessor(outer) + ";");
        }
      }
    }
  }

}
