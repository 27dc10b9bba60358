package com.elredor.generalStore.model;

/**
 * Der Kontext (z.B. das Projekt auf dem Server), zu dem ein Modell gehoert.
 */
public interface IModelContext {

	/** Identifies the context. */
	String getId();
}
