package com.elredor.generalStore.model;

/**
 * Verbindet ein Modell mit der Definition seines Metamodells.
 *
 * @param <T_Model>     type of the model (root) objects
 * @param <T_Object>    type of the objects of the model's data store
 * @param <T_Attribute> type of the attributes of the data store
 * @param <T_Relation>  type of the relations of the data store
 */
public interface IModelBridge<T_Model, T_Object, T_Attribute, T_Relation> {

	/** The name (definition) of the metamodel the model follows. */
	String getMetaModelDefinition();
}
