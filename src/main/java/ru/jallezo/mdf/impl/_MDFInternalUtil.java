/*
 * Provides static pass-through helpers that reach package-level operations of the outermost
 * package and of model objects. It also imports a rich text's stored content into the local
 * rich-text database of a given workspace directory. Every call that does not throw returns a new
 * MDFRichTextImpl wrapper. The database write is attempted only when reloading is enabled or the
 * target directory differs from the outermost package's own rich-text directory, and only when the
 * rich text's UUID is not yet stored there.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import ru.jallezo.mdf.ext.IShadowableObject;

import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/************************************************************************************************
 * NOTE: Das ist eine interne Klasse, die i.d.R. nur ein Backdoor ist,
 *  	 um package private Methoden wie MDFObjectImpl.mdfInternalSetValue() o.ä. aufzurufen!!
 ************************************************************************************************/
public class _MDFInternalUtil
{
	/**
	 * NOTE: Im Prinzip ein Backdoor zum Registrieren eines neuen Artefakts in der Time-Slice.
	 */
	public static void registerNewArtifactForTimeSlice(final IShadowableObject p_artifact, final MDFOutermostPackageImpl p_outermost) {
		p_outermost.registerNewArtifactInTimeSlice(p_artifact);
	}

	/**
	 * Interne Rich-Text-Domänenimplementierung ("API") für Services/Factories
	 */
	public static MDFRichTextImpl importMDFRichText(final MDFRichText p_richTextToImport, final File p_richtextWorkspaceDirectory)
	{
		final MDFOutermostPackageImpl l_outermost = (MDFOutermostPackageImpl) p_richTextToImport.getOutermostPackage();

		final MDFRichTextImpl l_mdfRichText = new MDFRichTextImpl(p_richTextToImport);
		
		final boolean l_reloadingOfRichTextsEnabled = l_outermost.isReloadingOfRichTextsEnabled();
		
		// With reloading off and the same directory as the outermost package (Objects.equals also
		// counts two nulls as equal), the wrapper is returned without any database access.
		if (!l_reloadingOfRichTextsEnabled && Objects.equals(l_outermost.getRichTextWorkspaceDirectory(), p_richtextWorkspaceDirectory))
			return l_mdfRichText;

		try
		{
			// Content is written at most once per UUID; an entry already present in this
			// directory's database is left as it is.
			if(!MDFRichTextLocalDataBaseManager.isRichTextContainedInDB(p_richtextWorkspaceDirectory, l_mdfRichText.getUUID()))
			{	
				// The reload flag is passed through to the content lookup; each map key becomes
				// the second insert argument, and the pair's two values become the byte content
				// and the boolean flag.
				final Map<String, Pair<byte[], Boolean>> richTextToImportContent = p_richTextToImport.getAllRichTextContent(l_reloadingOfRichTextsEnabled);
				if(!richTextToImportContent.isEmpty())
				{
					// try-with-resources closes the database handle after either commit or
					// rollback; the activity mark is set only once a handle was obtained.
					try (final MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable mdfRichTextConn = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(p_richtextWorkspaceDirectory))
					{
						l_outermost.markRichtextDBActivity();
						final Connection l_DBconnection = mdfRichTextConn.getConnection();
						try
						{
							for(var richTextToSave : richTextToImportContent.entrySet())
								MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(p_richTextToImport.getUUID(), richTextToSave.getKey(), richTextToSave.getValue().getValue1(), richTextToSave.getValue().getValue2(), l_DBconnection);
							
							// The inserts are committed as one unit, so the catch below rolls back
							// every insert of this loop when any of them fails, then rethrows the
							// failure wrapped.
							l_DBconnection.commit();
						}
						catch(final Exception e)
						{
							l_DBconnection.rollback();
							throw new MDFRuntimeException(e);						
						}								
					}
				}
			}
		}	
		catch (final SQLException e)
		{
			// SQL failures from the UUID check, from opening or closing the handle, or from the
			// rollback itself surface as unchecked MDFRuntimeException.
			throw new MDFRuntimeException(e);
		}
		
		return l_mdfRichText;
	}
	
	/**
	 * Backdoor für MDFObjectImpl.mdfInternalSetValue().
	 */
	public static void mdfInternalSetValue(final MDFObjectImpl p_mdfObject, final String p_featureName, final Object p_value)
	{
		p_mdfObject.mdfInternalSetValue(p_featureName, p_value);
	}
}
