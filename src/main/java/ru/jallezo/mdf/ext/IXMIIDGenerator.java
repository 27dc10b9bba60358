package ru.jallezo.mdf.ext;

/**
 * Hands out new XMI ids, e.g. a master repository that keeps the ids unique across clients.
 */
public interface IXMIIDGenerator
{
	/**
	 * Each call hands out a new id that must not repeat one handed out before.
	 */
	String generateXmiId();
}
