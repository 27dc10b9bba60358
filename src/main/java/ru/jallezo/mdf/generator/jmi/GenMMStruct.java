package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates a struct definition.
 * 
 */
public final class GenMMStruct extends GenMMInterfaceWriter {

  /**
   * This field is never assigned or read in this class.
   */
  private GenMMInterfaceWriter interfaceWriter;
  private JMIUtil jmi;

  /**
   * Constructs a generator for model structs.
   * 
   * @param generator
   *          the Generator needed for access to models etc..
   * @param struct
   *          a MofStruct definition
   * @param jmi
   *          JMIUtil instance.
   * @throws IOException
   */
  public GenMMStruct(final GenMM generator, final StructureType struct, final JMIUtil jmi) throws IOException {
    // The interface goes into the package of the struct's direct container.
    super(generator, jmi.javaInterfacePackage(struct.getContainer()), jmi.nameOfInterface(struct) + ".java", jmi);

    try {
      this.jmi = jmi;
      final String nameOfInterface = jmi.nameOfInterface(struct);
      prolog();
      line("package " + jmi.javaInterfacePackage(struct.getContainer()) + ";");
      println();
      line("public interface " + nameOfInterface + " extends javax.jmi.reflect.RefStruct");

      sblock();

      generateFields(struct);

      eblock();
    } finally {
      close();
    }
  }

  /**
   * Constructs a generator for model structs whose interface is placed
   * in the package of the struct container's container.
   * 
   * @param generator
   *          the Generator needed for access to models etc..
   * @param struct
   *          a MofStruct definition
   * @param jmi
   *          JMIUtil instance.
   * @param isUpdated
   * @throws IOException
   */
  public GenMMStruct(final GenMM generator, final StructureType struct, final JMIUtil jmi, boolean isUpdated) throws IOException {
    // Unlike the other constructor, this one places the interface in the package of the
    // container's container; the isUpdated flag itself is not read.
    super(generator, jmi.javaInterfacePackage(struct.getContainer().getContainer()), jmi.nameOfInterface(struct) + ".java", jmi);

    try {
      this.jmi = jmi;
      final String nameOfInterface = jmi.nameOfInterface(struct);
      prolog();
      line("package " + jmi.javaInterfacePackage(struct.getContainer().getContainer()) + ";");
      println();
      line("public interface " + nameOfInterface + " extends javax.jmi.reflect.RefStruct");

      sblock();

      generateFields(struct);

      eblock();
    } finally {
      close();
    }
  }

  /**
   * @param structureType
   */
  private void generateFields(final StructureType structureType) {
    // Every field gets a scalar accessor. Non-string fields also get an object accessor typed with
    // the mapped Java type, so a string field ends up with a single accessor.
    for (final Iterator iterator = getFields(structureType).iterator(); iterator.hasNext();) {
      final StructureField structureField = (StructureField) iterator.next();

      if (!JMIUtil.isString(structureField.getType())) {
        line("public " + jmi.type(structureField.getType()) + " " + JMIUtil.accessorObject(structureField) + ";");
      }

      line("public " + JMIUtil.scalarType(structureField.getType()) + " " + JMIUtil.accessor(structureField) + ";");
    }
  }
}
