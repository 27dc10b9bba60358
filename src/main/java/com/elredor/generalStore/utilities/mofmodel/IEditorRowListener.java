package com.elredor.generalStore.utilities.mofmodel;

/**
 * Implemented by classes which want to listen on selections of {@link QuickFixEditorRow}s.
 *
 */
public interface IEditorRowListener
	{
	/**
	 * Called when the finding and quickfix association is to be established.
	 *
	 * @param selectedRow the selected row
	 */
	public void rowSelected(QuickFixEditorRow selectedRow);
	}
