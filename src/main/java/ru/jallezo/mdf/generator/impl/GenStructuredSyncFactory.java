/*
 * Scans the metamodel for association ends tagged for structured sync and writes the Java source
 * of a static factory class from them. The constructor runs generate() at once and closes the
 * writer in a finally block, so the output is finished or closed even when generation throws.
 * generate() first fills linksByClass with SyncLink records, and only then emits code, because
 * every emitting method looks links up in that map. Setter bodies walk composite containment with
 * visitPaths, which emits nested if/for blocks and hands each matching path to a PathVisitor that
 * writes the create, set and add statements.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class GenStructuredSyncFactory extends GenMMInterfaceWriter {

	/**
	 * Groups SyncLinks by the class that holds the tagged end; lookups by target, super-type or
	 * sub-type all go through this map.
	 */
	MultiValueMap<MofClass, SyncLink> linksByClass = new MultiValueMap<MofClass, SyncLink>();
	
	public GenStructuredSyncFactory(GenMM generator, String api_dir, String consts_fname, JMIUtil jmi)
	throws IOException {
		super(generator, api_dir, consts_fname, jmi);
		
		try {
			generate();
		}
		finally {
			close();
		}
	}
	
	public void generate() {
		Collection<MofClass> classes = _generator.getAllClasses();
		
		// Links are recorded for each class that getAllClasses returns, so a class reached through
		// several hierarchies gets its own entries.
		for (MofClass mc : classes) {
			for (Object element : _jmi.elementsByType(mc)) {
				if (element instanceof AssociationEnd == false) {
					continue;
				}
				
				AssociationEnd end = (AssociationEnd) element;
				// The tag is checked on the end's container, the association, so both ends of a
				// tagged association are recorded, each under its own class.
				if (_generator.hasTag(end.getContainer(), MDFTag.STRUCTURED_SYNC)) {
					AssociationEnd opposite = _jmi.oppositeEnd(end);
					MofClass type = (MofClass) opposite.getType();
					
					linksByClass.put(mc, new SyncLink(mc, opposite, end, type));
				}
			}
		}
		
		// Emission begins only after the map is complete; sblock and eblock bracket the class body
		// and must stay paired.
		line("package vi.mm.factory;");
		line("");
		line("import ru.jallezo.mdf.ext.MDFOutermostPackage;");
		line("import java.lang.reflect.Method;");
		line("import java.util.*;");
		println();
		line("public class SWCFactory ");
		sblock();
		generateSetterGroups();
		eblock();
	}

	private void generateSetterGroups() {
		for (Collection<SyncLink> allLinks : linksByClass.values()) {
			for (SyncLink link : allLinks) {
				isComposite(link.end);
				
				boolean isTypeOfLink = _generator.hasTag(link.oppositeEnd, MDFTag.TYPE_OF);
				
				// Only links whose opposite end carries TYPE_OF get a generated setter; the other
				// links stay in the map for the tree walks.
				if (isTypeOfLink) {
					generateSetter(link);
				}
				
			}
		}		
	}

	private void generateSetter(final SyncLink link) {
		String name = capitalizedName(link);
	
		// For an opposite end named "port" this emits setPort(Owner artifact, Target type).
		line("public static void set" + name + 
			"(" + _jmi.getFullQualifiedInterfaceName(link.owner) + " artifact, " +
			_jmi.getFullQualifiedInterfaceName(link.target) + " type)");
		sblock();
		// The generated body declares outermost and result first because declareCreatedArtifact
		// and writeAddCall emit code that refers to these two variables.
		line("MDFOutermostPackage outermost = artifact.mdfGetOutermostPackage();");
		line("SWModelOperationResult<MDFObject> result = new SWModelOperationResult<MDFObject>();");
		writeSetterCall("artifact", link.oppositeEnd, "type");
		// For each composite link held by the setter's target type, the emitted loop iterates that
		// collection on the new type and copies matching type-of structure into the artifact.
		for (final SyncLink child : linksByClass.get(link.target)) {
			if (isComposite(child.end)) {
				sfor(_jmi.getFullQualifiedInterfaceName(child.target) + " object0 : " +
						"type." + _jmi.getter(_jmi.getName(child.oppositeEnd)));
					for (final SyncLink innerChild : linksByClass.get(child.target)) {
						
						// The parent expression for this walk is the loop variable object0.
						visitPaths(child, innerChild, "object0", "object0", 1, new PathVisitor() {
													
							@Override
							public void visit(String artName, String name, SyncLink link1, SyncLink innerLink, int index) {
								declareCreatedArtifact(innerLink.owner, link1.oppositeEnd.getName());
								writeSetterCall(link1.oppositeEnd.getName(), innerLink.oppositeEnd, wrapCast(innerLink.target, artName));
								writeAddCall(wrapCast(link1.owner, name), link1.oppositeEnd, link1.oppositeEnd.getName());
							}
														
						});
					}
				efor();
			}
		}
		
		eblock();
	}
	
	private void generateCreate(final SyncLink link) {
		String name = capitalizedName(link); 
		
		// Emits a create method that builds the element through createArtifact and passes it to
		// the matching add method, so both share the same follow-up logic.
		line("public static <T extends MDFObject> SWModelOperationResult<T> create" + name +
				 "(" + _jmi.getFullQualifiedInterfaceName(link.owner) + " parent, Class<? extends " + 
				 _jmi.getFullQualifiedInterfaceName(link.target) + "> newElementClass" +
				 ")");
		sblock();
		line("MDFOutermostPackage outermost = parent.mdfGetOutermostPackage();");
		line(_jmi.getFullQualifiedInterfaceName(link.target) + " newElement = " +
			 "createArtifact(outermost, newElementClass);");
		
		line("return add" + name + "(parent,newElement);");
		
		eblock();
	}

	private String capitalizedName(SyncLink link) {
		// Upper-cases only the first character, so "subPort" becomes "SubPort" and the rest keeps
		// its case.
		return link.oppositeEnd.getName().substring(0, 1).toUpperCase() + link.oppositeEnd.getName().substring(1); 
	}

	private void generateAdd(final SyncLink link) {
		String name = capitalizedName(link);
	
		line("public static  <T extends MDFObject> SWModelOperationResult<T> add" + name + 
				"(" + _jmi.getFullQualifiedInterfaceName(link.owner) + " parent, " +
				_jmi.getFullQualifiedInterfaceName(link.target) + " newElement" +
				")");
		sblock();
		line("SWModelOperationResult<T> result = new SWModelOperationResult<T>();");
		line("MDFOutermostPackage outermost = parent.mdfGetOutermostPackage();");
		
		writeAddCall("parent", link.oppositeEnd, "newElement");
				

		// After the plain add, every type-of child of the owner's hierarchy is walked so that
		// derived artifacts are created and linked under the new element.
		Set<SyncLink> typeOfChildren = collectTypeOfChildren(link.owner);
		for (final SyncLink child : typeOfChildren) {
			visitPaths(link, child, "newElement", "parent", 0, new PathVisitor() {								
				@Override
				public void visit(String name, String parent, SyncLink link1, SyncLink innerLink, int index) {
					declareCreatedArtifact(innerLink.owner, link1.oppositeEnd.getName());
					writeSetterCall(link1.oppositeEnd.getName(), innerLink.oppositeEnd, wrapCast(innerLink.target, name));
					writeAddCall(wrapCast(link1.owner, parent), link1.oppositeEnd, link1.oppositeEnd.getName());
				}
											
			});
		}
				
		line("return result;");		
		eblock();
		
		
		// The second emitted method walks the same paths as the add method and collects the
		// modifiable states that each touched relation needs.
		line("public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForAdd" + name + 
				"(" + _jmi.getFullQualifiedInterfaceName(link.owner) + " parent, " +
				_jmi.getFullQualifiedInterfaceName(link.target) + " newElement" +
				")");
		sblock();
		
		line("Map<ModifiableObjectWrapper, Set<ModifiableState>> result = " +
			"ModifiableUtils.getRequiredModifiableStatesForRelations(parent,\"" +
			_jmi.getName(link.oppositeEnd) + "\"," +
			_jmi.getFullQualifiedInterfaceName((MofClass) link.oppositeEnd.getType()) 
			+ ".class,parent);");
		
		typeOfChildren = collectTypeOfChildren(link.owner);
		for (final SyncLink child : typeOfChildren) {
			visitPaths(link, child, "newElement", "parent", 0, new PathVisitor() {								
				@Override
				public void visit(String name, String parent, SyncLink link1, SyncLink innerLink, int index) {					
					line("ModifiableStateUtil.mergeRequiredStatesForWrapper(result, ModifiableUtils." +
							"getRequiredModifiableStatesForRelations(" +  parent + "," + _jmi.getConstantFullyQualified(link1.end, link1.oppositeEnd) + "," +
							_jmi.getFullQualifiedInterfaceName(innerLink.owner) + ".class," +
							parent +
							"));");
					
					final String parentType = _jmi.getFullQualifiedInterfaceName(innerLink.owner) + ".class";
					final String namedParentType = _jmi.getFullQualifiedInterfaceName(innerLink.target) + ".class";
					
					// Loop variables nest by depth: at index 2 the child is object2 and its parent
					// object1, while index 0 refers back to the method's parent argument.
					final String parentName = index > 0 ? "object" + (index - 1) : "parent";						
					final String childName = "object" + index;
					
					line("ModifiableStateUtil.mergeRequiredStatesForWrapper(result, ModifiableUtils." +
							"getRequiredModifiableStatesForRelations(" +  parentType + "," + childName + "," + _jmi.getConstantFullyQualified(innerLink.end, innerLink.oppositeEnd) + "," +
							namedParentType + "," +
							parentName +
							"));");

					
				}
								
			});
		}
				
		line("return result;");		
		eblock();
	}

	
	// Emits nested instanceof/for blocks walking the composite tree below child, calling back on each type-of match
	private void visitPaths(SyncLink link, SyncLink child, String rootName, String parent, int index, PathVisitor callback) {
		// Each level declares its loop variable as "object" plus index, so deeper recursion uses
		// fresh names inside the enclosing loops.
		line("");
		final String name = "object" + index;
		
		// The instanceof guard and the cast inside the loop header let the emitted code reach a
		// collection declared on a sub-type of the parent's static type.
		sif(parent + " instanceof " + _jmi.getFullQualifiedInterfaceName(child.owner));
		sfor(
			_jmi.getFullQualifiedInterfaceName(child.target) + " " + name + " : " +
			wrapCast(child.owner, parent) + "." + _jmi.getter(_jmi.getName(child.oppositeEnd))    
		);
			
		Set<SyncLink> allChildrenInTheTree = collectCompositeLinks(child.target);
		for (final SyncLink innerChild : allChildrenInTheTree) {
			Set<SyncLink> options = collectTypeOfAssociations(innerChild.target);
			
			for (final SyncLink innerLink : options) {
				Set<MofClass> allSuperTypes = getAllSuperTypes(innerLink.target, null);
				Set<MofClass> allSubTypes = getAllSubTypes(innerLink.target, null);
				
				// Type-of links are kept only when their target is a super-type or sub-type of the
				// walk's link target; unrelated targets emit nothing.
				if (!allSuperTypes.contains(link.target) && !allSubTypes.contains(link.target)) {
					continue;
				}
				
				// The emitted test requires both that the root is of the type-of target and that
				// the current loop object is of the composite owner, before the callback writes
				// its statements.
				String indexQuery = rootName + " instanceof " + _jmi.getFullQualifiedInterfaceName(innerLink.target) + " && " + name + " instanceof " + _jmi.getFullQualifiedInterfaceName(innerChild.owner);
				sif(indexQuery);
				
				callback.visit(rootName, name, innerChild, innerLink, index);
									
				Set<SyncLink> innerChildren = collectTypeOfChildren(innerChild.owner);
					
				for (final SyncLink innerInnerChild : innerChildren) {
					// Recursion on a matching path switches the root expression to the variable
					// the callback just declared, named after the composite end.
					visitPaths(innerChild, innerInnerChild, innerChild.oppositeEnd.getName(), name, index + 1, callback);
				}
				
				eif();
			}
		}
		
		// Independently of matches, the walk descends into type-of children of this level's
		// target, keeping the same root and one level deeper.
		Set<SyncLink> innerChildren = collectTypeOfChildren(child.target);
		
		for (final SyncLink innerChild : innerChildren) {
			visitPaths(link, innerChild, rootName, name, index + 1, callback);
		}

		efor();
		
		eif();
	}
	
	/**
	 * Receives each matched path; the two anonymous implementations write either mutation
	 * statements or state-merging statements for the same walk.
	 */
	static interface PathVisitor {
		void visit(String name, String parent, SyncLink link, SyncLink innerLink, int index);
	}
	
	/**
	 * Checks TYPE_OF on the link's own end, across the owner and everything getAllSubTypes returns
	 * for it; the HashSet drops duplicates.
	 */
	private Set<SyncLink> collectTypeOfChildren(MofClass owner) {
		Set<SyncLink> children = new HashSet<SyncLink>();
		Set<MofClass> allSubTypes = getAllSubTypes(owner, null);
		for (MofClass actualClass : allSubTypes) {
			for (SyncLink child: linksByClass.get(actualClass)) {
				if (_generator.hasTag(child.end, MDFTag.TYPE_OF)) {
					children.add(child);
				}
			}
		}
		
		return children;
	}
	
	/**
	 * Unlike collectTypeOfChildren, the TYPE_OF tag is checked on the opposite end here.
	 */
	private Set<SyncLink> collectTypeOfAssociations(MofClass owner) {
		Set<SyncLink> links = new HashSet<SyncLink>();
		Set<MofClass> allSubTypes = getAllSubTypes(owner, null);
		
		for (MofClass actualClass : allSubTypes) {
			for (SyncLink child: linksByClass.get(actualClass)) {
				if (_generator.hasTag(child.oppositeEnd, MDFTag.TYPE_OF)) {
					links.add(child);
				}
			}
		}
		
		return links;
	}
	
	/**
	 * Crosses from each sub-type up through its super-types, so composite links declared on any
	 * ancestor of any sub-type are included once.
	 */
	private Set<SyncLink> collectCompositeLinks(MofClass clazz) {
		Set<SyncLink> links = new HashSet<SyncLink>();
		
		Set<MofClass> allSubTypes = getAllSubTypes(clazz, null);
		
		for (MofClass subType : allSubTypes) {
			Set<MofClass> allSuperTypes = getAllSuperTypes(subType, null);
			
			for (MofClass superType : allSuperTypes) {
				for (SyncLink link: linksByClass.get(superType)) {
					if (isComposite(link.end)) {
						links.add(link);
					}
				}
			}
		}
		
		return links;
	}

	/**
	 * owner holds the tagged end, end is that end, oppositeEnd is the navigated reference whose
	 * name drives getter and setter names, and target is the type of oppositeEnd.
	 */
	static class SyncLink {
		MofClass owner;
		AssociationEnd oppositeEnd;
		AssociationEnd end;
		MofClass target;
		
		public SyncLink(MofClass owner, AssociationEnd oppositeEnd, AssociationEnd end, MofClass target) {
			super();
			this.owner = owner;
			this.oppositeEnd = oppositeEnd;
			this.end = end;
			this.target = target;
		}

	}
	
	private String wrapCast(MofClass mofClass, String parent) {
		// For class Foo and "object0" this yields "((fully.qualified.Foo)object0)".
		return "((" + _jmi.getFullQualifiedInterfaceName(mofClass) + ")" + parent + ")";
	}
	
	private void writeSetterCall(String parent, AssociationEnd oppositeEnd, String string) {
		line(parent + "." + _jmi.setter(_jmi.getName(oppositeEnd), string) + ";");
	}
	
	private void writeAddCall(String parent, AssociationEnd oppositeEnd, String string) {
		// Besides adding to the collection, the generated code records the parent and child in
		// result, so the enclosing generated method must have declared result.
		line(parent + "." + _jmi.getter((_jmi.getName(oppositeEnd))) + ".add(" + string + ");");
		line("result.getParentToAffectedChildMap().put("+parent+","+string+");");
	}

	private void declareCreatedArtifact(MofClass mof_class, String name) {
		// The emitted local is named after the association end, and the line relies on outermost
		// being declared earlier in the generated method.
		line(_jmi.getFullQualifiedInterfaceName(mof_class) + " " + name + " = createArtifact(outermost, " + _jmi.getFullQualifiedInterfaceName(mof_class) + ".class);");
	}
}
